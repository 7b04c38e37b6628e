package standin.tickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dataservice.DataService;

/**
 * Stand-in for the ticket web service and its barcode image service, which can't be had here.
 * It works from the files in stubs/dataservice/data/tickets/: service.json (the MD5 key and the
 * first id of new orders), merchants.json (per merchant: keywords, packages with their customer
 * types and prices, promo codes, billing types, the processing fee and ship method) and
 * orders.json (past orders). Orders made by Purchase are kept in memory.
 *
 * - POST /accesso/service: one XML document &lt;SERVICE request_type="..."&gt;, answered with a
 *   &lt;SERVICE request_type="..." status="OK"&gt; document, or status="FAILED" with error_code and
 *   error_msg. Request types: GetMerchantKeywords, GetMerchantPackageList, GetMerchantDetails,
 *   CheckCart, Purchase, OrderSearch, ViewOrder. Purchase, OrderSearch and ViewOrder must carry
 *   the md5 of their double-quoted attribute values followed by the key.
 * - GET /accesso/barcode/{barcode}: the barcode drawn as Interleaved 2 of 5. The handler answers
 *   text (sent as UTF-8), so the image is a BMP whose bytes are all below 0x80: 32 bits a pixel
 *   with 7-bit colour masks, and a size whose header fields have no high bytes.
 *
 * Cart totals are priced from the merchant's own data: retail_total and payment_due are the
 * tickets' retail amounts, tax_total and fee_total their tax and fees, cart_adjustment_total the
 * processing fee of a non-empty cart, and subtotal all of these together, the amount the card is
 * charged (PAYMENT amount), while order_amount is the payment_due.
 */
public class TicketService implements DataService.Handler {
	private static final Pattern ELEMENT = Pattern.compile("<([A-Za-z_]+)([^>]*)>");
	private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_0-9]+)=(?:\"([^\"]*)\"|'([^']*)')");
	private static final Pattern BARCODE = Pattern.compile("/accesso/barcode/(\\d+)");
	private static final DateTimeFormatter ORDER_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
	// Interleaved 2 of 5: the widths of a digit's five elements (w wide, n narrow).
	private static final String[] I25 = { "nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw", "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn" };

	private final String md5Key;
	private final Map<Integer, JsonObject> merchants = new LinkedHashMap<Integer, JsonObject>();
	private final Map<Long, JsonObject> orders = new LinkedHashMap<Long, JsonObject>();
	private long nextOrderId;

	public TicketService() {
		this(new File("stubs/dataservice/data/tickets"));
	}

	public TicketService(File folder) {
		try {
			JsonObject service = read(new File(folder, "service.json")).getAsJsonObject();
			md5Key = service.get("md5Key").getAsString();
			nextOrderId = service.get("firstNewOrderId").getAsLong();
			for (JsonElement merchant : read(new File(folder, "merchants.json")).getAsJsonArray()) {
				merchants.put(merchant.getAsJsonObject().get("id").getAsInt(), merchant.getAsJsonObject());
			}
			for (JsonElement order : read(new File(folder, "orders.json")).getAsJsonArray()) {
				orders.put(order.getAsJsonObject().get("id").getAsLong(), order.getAsJsonObject());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JsonElement read(File file) throws IOException {
		return JsonParser.parseString(Files.readString(file.toPath()));
	}

	@Override
	public String prefix() {
		return "/accesso/";
	}

	@Override
	public String handle(String method, String path, String query, String body) {
		Matcher barcode = BARCODE.matcher(path);
		if (method.equals("GET") && barcode.matches()) {
			return new String(barcodeImage(barcode.group(1)), StandardCharsets.ISO_8859_1);
		}
		if (method.equals("POST") && path.equals("/accesso/service")) {
			return service(body);
		}
		return null;
	}

	/** One element of a request: its tag and attributes, in document order. */
	private static class Element {
		final String tag;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();

		Element(String tag) {
			this.tag = tag;
		}

		String get(String name) {
			return attributes.get(name);
		}
	}

	/** A failure answered as status="FAILED". */
	private static class Failure extends Exception {
		final String code;

		Failure(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static List<Element> parse(String xml) {
		List<Element> elements = new ArrayList<Element>();
		Matcher m = ELEMENT.matcher(xml);
		while (m.find()) {
			Element element = new Element(m.group(1).toUpperCase());
			Matcher a = ATTRIBUTE.matcher(m.group(2));
			while (a.find()) {
				element.attributes.put(a.group(1), unescape(a.group(2) != null ? a.group(2) : a.group(3)));
			}
			elements.add(element);
		}
		return elements;
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	private static List<Element> all(List<Element> elements, String tag) {
		List<Element> found = new ArrayList<Element>();
		for (Element e : elements) {
			if (e.tag.equals(tag)) {
				found.add(e);
			}
		}
		return found;
	}

	private static Element first(List<Element> elements, String tag) {
		List<Element> found = all(elements, tag);
		return found.isEmpty() ? null : found.get(0);
	}

	private String service(String body) {
		List<Element> elements = parse(body);
		Element root = elements.isEmpty() ? null : elements.get(0);
		if (root == null || !root.tag.equals("SERVICE")) {
			return failed("", "FORMAT", "The request is not a SERVICE document");
		}
		String type = root.get("request_type") == null ? "" : root.get("request_type");
		try {
			switch (type) {
			case "GetMerchantKeywords":
				return merchantKeywords(merchant(root));
			case "GetMerchantPackageList":
				return packageList(merchant(root), root);
			case "GetMerchantDetails":
				return merchantDetails(merchant(root));
			case "CheckCart":
				return checkCart(merchant(root), elements);
			case "Purchase":
				checkMd5(body, root);
				return purchase(merchant(root), root, elements);
			case "OrderSearch":
				checkMd5(body, root);
				return orderSearch(root);
			case "ViewOrder":
				checkMd5(body, root);
				return viewOrder(root);
			default:
				return failed(type, "REQUEST_TYPE", "Unknown request type " + type);
			}
		} catch (Failure f) {
			return failed(type, f.code, f.getMessage());
		} catch (NumberFormatException e) {
			return failed(type, "FORMAT", "Malformed number: " + e.getMessage());
		}
	}

	private JsonObject merchant(Element root) throws Failure {
		String id = root.get("merchant_id");
		JsonObject merchant = id == null || !id.matches("\\d+") ? null : merchants.get(Integer.parseInt(id));
		if (merchant == null) {
			throw new Failure("MERCHANT", "Unknown merchant " + id);
		}
		return merchant;
	}

	/** The md5 must be that of the request's double-quoted attribute values and the key. */
	private void checkMd5(String body, Element root) throws Failure {
		String md5 = root.get("md5");
		StringBuilder values = new StringBuilder();
		Matcher m = Pattern.compile("\"([^\"]*)\"").matcher(body.replaceFirst(" md5=\"[^\"]*\"", ""));
		while (m.find()) {
			values.append(m.group(1));
		}
		if (md5 == null || !md5.equals(md5(values + md5Key))) {
			throw new Failure("MD5", "The request's md5 does not match");
		}
	}

	private static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String merchantKeywords(JsonObject merchant) {
		Xml xml = new Xml().open("SERVICE", "request_type", "GetMerchantKeywords", "status", "OK").open("KEYWORDS");
		for (JsonElement keyword : merchant.getAsJsonArray("keywords")) {
			xml.leaf("K", "name", keyword.getAsString());
		}
		return xml.close("KEYWORDS").close("SERVICE").toString();
	}

	/**
	 * The packages of the keywords asked for (all keywords when none is given) that need no promo
	 * code, and those of the promo codes given; with promos_only="Y" only the latter.
	 */
	private String packageList(JsonObject merchant, Element root) throws Failure {
		List<String> keywords = list(root.get("keyword"));
		List<String> promoCodes = list(root.get("promo_codes"));
		boolean promosOnly = "Y".equalsIgnoreCase(root.get("promos_only"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		List<String> codesFound = new ArrayList<String>();
		for (JsonElement p : merchant.getAsJsonArray("packages")) {
			JsonObject pkg = p.getAsJsonObject();
			if (pkg.has("promoCode")) {
				String code = pkg.get("promoCode").getAsString().toUpperCase();
				if (promoCodes.contains(code)) {
					found.add(pkg);
					codesFound.add(code);
				}
			} else if (!promosOnly && (keywords.isEmpty() || keywords.contains(pkg.get("keyword").getAsString().toUpperCase()))) {
				found.add(pkg);
			}
		}
		for (String code : promoCodes) {
			if (!codesFound.contains(code)) {
				throw new Failure("PROMO_CODE", "The promo code " + code + " is not valid");
			}
		}
		Xml xml = new Xml().open("SERVICE", "request_type", "GetMerchantPackageList", "status", "OK", "show_details", "Y").open("PS");
		for (JsonObject pkg : found) {
			xml.open("P", "id", pkg.get("id").getAsString(), "name", text(pkg, "name"), "desc", text(pkg, "desc"),
					"keyword", text(pkg, "keyword"), "type", "T", "min_quantity", "1", "max_quantity", "10");
			for (JsonElement c : pkg.getAsJsonArray("customerTypes")) {
				JsonObject ct = c.getAsJsonObject();
				xml.leaf("CT", "id", ct.get("id").getAsString(), "name", text(ct, "name"), "active", "1",
						"retail_amount", money(cents(ct, "retail")), "fees", money(cents(ct, "fee")),
						"fee_total", money(cents(ct, "fee")), "tax_amount", money(cents(ct, "tax")));
			}
			xml.close("P");
		}
		return xml.close("PS").close("SERVICE").toString();
	}

	private static List<String> list(String commaSeparated) {
		List<String> list = new ArrayList<String>();
		if (commaSeparated != null) {
			for (String s : commaSeparated.split(",")) {
				if (s.trim().length() > 0) {
					list.add(s.trim().toUpperCase());
				}
			}
		}
		return list;
	}

	private String merchantDetails(JsonObject merchant) {
		Xml xml = new Xml().open("SERVICE", "request_type", "GetMerchantDetails", "status", "OK", "merchant_id", merchant.get("id").getAsString());
		for (JsonElement b : merchant.getAsJsonArray("billingTypes")) {
			JsonObject billing = b.getAsJsonObject();
			xml.leaf("BILLINGTYPE", "billing_id", text(billing, "billing_id"), "name", text(billing, "name"),
					"cepay_merchant_id", text(billing, "cepay_merchant_id"), "auth_type", text(billing, "auth_type"),
					"billing_type", text(billing, "billing_type"), "card_type_code", text(billing, "card_type_code"), "visible", "true");
		}
		JsonObject ship = merchant.getAsJsonObject("shipMethod");
		xml.leaf("SHIPPINGMETHOD", "ship_method", text(ship, "id"), "desc", text(ship, "desc"), "price", money(cents(ship, "price")));
		return xml.close("SERVICE").toString();
	}

	/** A cart priced from the merchant's data. */
	private static class Cart {
		final List<JsonObject[]> lines = new ArrayList<JsonObject[]>(); // package, customer type
		final List<Integer> quantities = new ArrayList<Integer>();
		long retail, fees, tax, adjustments;

		long subtotal() {
			return retail + fees + tax + adjustments;
		}
	}

	private Cart price(JsonObject merchant, List<Element> elements) throws Failure {
		Cart cart = new Cart();
		for (Element t : all(elements, "T")) {
			JsonObject pkg = find(merchant.getAsJsonArray("packages"), t.get("package_id"));
			JsonObject ct = pkg == null ? null : find(pkg.getAsJsonArray("customerTypes"), t.get("customer_type"));
			if (ct == null) {
				throw new Failure("PACKAGE", "Package " + t.get("package_id") + " has no customer type " + t.get("customer_type"));
			}
			int qty = Integer.parseInt(t.get("qty"));
			if (qty < 1) {
				throw new Failure("QUANTITY", "The quantity of " + text(pkg, "name") + " must be at least 1");
			}
			cart.lines.add(new JsonObject[] { pkg, ct });
			cart.quantities.add(qty);
			cart.retail += qty * cents(ct, "retail");
			cart.fees += qty * cents(ct, "fee");
			cart.tax += qty * cents(ct, "tax");
		}
		if (!cart.lines.isEmpty()) {
			cart.adjustments = cents(merchant.getAsJsonObject("processingFee"), "amount");
		}
		return cart;
	}

	private static JsonObject find(JsonArray rows, String id) {
		for (JsonElement row : rows) {
			if (row.getAsJsonObject().get("id").getAsString().equals(id)) {
				return row.getAsJsonObject();
			}
		}
		return null;
	}

	private String checkCart(JsonObject merchant, List<Element> elements) throws Failure {
		Cart cart = price(merchant, elements);
		Xml xml = new Xml().open("SERVICE", "request_type", "CheckCart", "status", "OK", "merchant_id", merchant.get("id").getAsString(),
				"valid", "1", "retail_total", money(cart.retail), "payment_due", money(cart.retail), "tax_total", money(cart.tax),
				"fee_total", money(cart.fees), "cart_adjustment_total", money(cart.adjustments), "subtotal", money(cart.subtotal()));
		xml.open("TICKETS");
		for (int i = 0; i < cart.lines.size(); i++) {
			JsonObject pkg = cart.lines.get(i)[0];
			JsonObject ct = cart.lines.get(i)[1];
			xml.leaf("T", "customer_type", ct.get("id").getAsString(), "customer_type_name", text(ct, "name"),
					"package_id", pkg.get("id").getAsString(), "package_name", text(pkg, "name"), "qty", cart.quantities.get(i).toString(),
					"retail_amount", money(cents(ct, "retail")), "fee_amount", money(cents(ct, "fee")), "tax_amount", money(cents(ct, "tax")), "action", "A");
		}
		xml.close("TICKETS");
		JsonObject ship = merchant.getAsJsonObject("shipMethod");
		xml.open("SHIPPING", "status", "OK").leaf("S", "ship_method", text(ship, "id"), "desc", text(ship, "desc"), "price", money(cents(ship, "price"))).close("SHIPPING");
		xml.open("FEES").leaf("F", "name", text(merchant, "serviceFeeName"), "amount", money(cart.fees)).close("FEES");
		xml.open("CART_ADJUSTMENTS");
		if (cart.adjustments != 0) {
			JsonObject fee = merchant.getAsJsonObject("processingFee");
			xml.leaf("CA", "id", fee.get("id").getAsString(), "name", text(fee, "name"), "amount", money(cart.adjustments));
		}
		return xml.close("CART_ADJUSTMENTS").close("SERVICE").toString();
	}

	/**
	 * Prices the cart again, takes the payment if the amounts match and the card passes, and
	 * makes the order with one ticket per quantity.
	 */
	private String purchase(JsonObject merchant, Element root, List<Element> elements) throws Failure {
		Cart cart = price(merchant, elements);
		if (cart.lines.isEmpty()) {
			throw new Failure("CART", "The cart is empty");
		}
		Element payment = first(elements, "PAYMENT");
		Element customer = first(elements, "CUSTOMER");
		Element phone = first(elements, "PHONE");
		Element email = first(elements, "EMAIL");
		Element address = first(elements, "ADDRESS");
		if (payment == null || customer == null || phone == null || email == null || address == null) {
			throw new Failure("FORMAT", "A purchase needs a PAYMENT and a CUSTOMER with ADDRESS, PHONE and EMAIL");
		}
		for (String part : new String[] { "street", "city", "zip", "country" }) {
			if (address.get(part) == null || address.get(part).isEmpty()) {
				throw new Failure("ADDRESS", "The billing address has no " + part);
			}
		}
		if (cents(root.get("order_amount")) != cart.retail || cents(payment.get("amount")) != cart.subtotal()) {
			throw new Failure("AMOUNT", "The order amount does not match the cart's total of " + money(cart.subtotal()));
		}
		JsonObject billing = null;
		for (JsonElement b : merchant.getAsJsonArray("billingTypes")) {
			if (b.getAsJsonObject().get("billing_id").getAsString().equals(payment.get("billing_id"))
					&& b.getAsJsonObject().get("cepay_merchant_id").getAsString().equals(payment.get("cepay_merchant_id"))) {
				billing = b.getAsJsonObject();
			}
		}
		String card = payment.get("account_number");
		if (billing == null) {
			throw new Failure("BILLING", "The card type is not accepted");
		}
		if (card == null || !luhn(card)) {
			throw new Failure("DECLINED", "The card number is not valid");
		}
		String expiry = String.format("%04d", Integer.parseInt(payment.get("card_expire_date")));
		YearMonth expires = YearMonth.of(2000 + Integer.parseInt(expiry.substring(0, 2)), Integer.parseInt(expiry.substring(2)));
		if (expires.isBefore(YearMonth.now())) {
			throw new Failure("DECLINED", "The card has expired");
		}
		JsonObject order = new JsonObject();
		long id = nextOrderId++;
		order.addProperty("id", id);
		order.addProperty("merchantId", merchant.get("id").getAsInt());
		order.addProperty("date", LocalDateTime.now().format(ORDER_DATE));
		order.addProperty("firstName", customer.get("first_name"));
		order.addProperty("lastName", customer.get("last_name"));
		order.addProperty("phone", phone.get("number"));
		order.addProperty("cardLast4", card.substring(Math.max(0, card.length() - 4)));
		order.addProperty("email", email.get("address"));
		JsonArray lines = new JsonArray();
		for (int i = 0; i < cart.lines.size(); i++) {
			JsonObject line = new JsonObject();
			line.addProperty("packageId", cart.lines.get(i)[0].get("id").getAsInt());
			line.addProperty("customerType", cart.lines.get(i)[1].get("id").getAsInt());
			line.addProperty("qty", cart.quantities.get(i));
			lines.add(line);
		}
		order.add("lines", lines);
		synchronized (orders) {
			orders.put(id, order);
		}
		Xml xml = new Xml().open("SERVICE", "request_type", "Purchase", "status", "OK", "order_id", Long.toString(id),
				"customer_id", Long.toString(id), "order_date", text(order, "date"), "total_amount", money(cart.subtotal()));
		xml.leaf("PAYMENT", "status", "OK", "amount", money(cart.subtotal()), "billing_id", text(billing, "billing_id"),
				"card_type", text(billing, "name"), "account_number", "XXXX" + text(order, "cardLast4"), "approval_text", "APPROVED");
		for (String[] ticket : tickets(order)) {
			xml.leaf("TICKET", "barcode", ticket[0], "ticket_id", ticket[0], "package_id", ticket[1], "customer_type", ticket[2]);
		}
		return xml.close("SERVICE").toString();
	}

	private static boolean luhn(String number) {
		if (!number.matches("\\d{12,19}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int digit = number.charAt(number.length() - 1 - i) - '0';
			if (i % 2 == 1) {
				digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
			}
			sum += digit;
		}
		return sum % 10 == 0;
	}

	/** The orders of the phone number and/or the card's last digits. */
	private String orderSearch(Element root) throws Failure {
		String phone = root.get("phone_number");
		String card = root.get("card_number");
		if (phone == null && card == null) {
			throw new Failure("SEARCH", "Enter a phone number or the last digits of a card");
		}
		Xml xml = new Xml().open("SERVICE", "request_type", "OrderSearch", "status", "OK");
		synchronized (orders) {
			for (JsonObject order : orders.values()) {
				if ((phone == null || phone.equals(text(order, "phone")))
						&& (card == null || Long.parseLong(card) == Long.parseLong(text(order, "cardLast4")))) {
					xml.leaf("MATCH", "order_id", order.get("id").getAsString(), "order_date", text(order, "date"),
							"customer_name", text(order, "firstName") + " " + text(order, "lastName"));
				}
			}
		}
		return xml.close("SERVICE").toString();
	}

	private String viewOrder(Element root) throws Failure {
		JsonObject order;
		synchronized (orders) {
			order = orders.get(Long.parseLong(root.get("order_id")));
		}
		if (order == null) {
			throw new Failure("ORDER", "Order " + root.get("order_id") + " was not found");
		}
		JsonObject merchant = merchants.get(order.get("merchantId").getAsInt());
		Xml xml = new Xml().open("SERVICE", "request_type", "ViewOrder", "status", "OK").open("VIEW_ORDER_REPLY", "status", "OK");
		xml.leaf("ORDER_STATUS_REPLY", "status", "OK", "order_id", order.get("id").getAsString(), "order_date", text(order, "date"),
				"merchant_id", merchant.get("id").getAsString(), "merchant_name", text(merchant, "name"),
				"customer_name", text(order, "firstName") + " " + text(order, "lastName"), "order_status", "Complete");
		xml.open("CUSTOMER_DETAILS_REPLY", "status", "OK")
				.open("CUSTOMER", "first_name", text(order, "firstName"), "last_name", text(order, "lastName"))
				.leaf("PHONE", "number", text(order, "phone"), "type", "H")
				.leaf("EMAIL", "address", text(order, "email"))
				.close("CUSTOMER").close("CUSTOMER_DETAILS_REPLY");
		xml.open("TICKET_DETAILS_REPLY", "status", "OK");
		for (String[] ticket : tickets(order)) {
			JsonObject pkg = find(merchant.getAsJsonArray("packages"), ticket[1]);
			JsonObject ct = find(pkg.getAsJsonArray("customerTypes"), ticket[2]);
			boolean printable = !pkg.has("printable") || pkg.get("printable").getAsBoolean();
			xml.leaf("TICKET", "barcode", ticket[0], "ticket_id", ticket[0], "order_id", order.get("id").getAsString(),
					"package_id", ticket[1], "package_name", text(pkg, "name"), "customer_type", ticket[2],
					"customer_type_name", text(ct, "name"), "printable", printable ? "1" : "0", "ticket_status", "Valid",
					"retail", money(cents(ct, "retail")), "tax_amount", money(cents(ct, "tax")));
		}
		return xml.close("TICKET_DETAILS_REPLY").close("VIEW_ORDER_REPLY").close("SERVICE").toString();
	}

	/** One ticket per quantity of each line: barcode (order id and a number), package, customer type. */
	private static List<String[]> tickets(JsonObject order) {
		List<String[]> tickets = new ArrayList<String[]>();
		long barcode = order.get("id").getAsLong() * 1000;
		for (JsonElement l : order.getAsJsonArray("lines")) {
			JsonObject line = l.getAsJsonObject();
			for (int i = 0; i < line.get("qty").getAsInt(); i++) {
				tickets.add(new String[] { Long.toString(++barcode), line.get("packageId").getAsString(), line.get("customerType").getAsString() });
			}
		}
		return tickets;
	}

	private static String failed(String type, String code, String message) {
		return new Xml().leaf("SERVICE", "request_type", type, "status", "FAILED", "error_code", code, "error_msg", message).toString();
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) ? o.get(name).getAsString() : "";
	}

	private static long cents(JsonObject o, String name) {
		return cents(o.get(name).getAsString());
	}

	private static long cents(String amount) {
		return new BigDecimal(amount).movePointRight(2).longValueExact();
	}

	private static String money(long cents) {
		return BigDecimal.valueOf(cents, 2).toPlainString();
	}

	/** Writes XML with escaped, double-quoted attributes. */
	private static class Xml {
		private final StringBuilder sb = new StringBuilder();

		Xml open(String tag, String... attributes) {
			sb.append('<').append(tag);
			for (int i = 0; i < attributes.length; i += 2) {
				sb.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
			}
			sb.append('>');
			return this;
		}

		Xml leaf(String tag, String... attributes) {
			open(tag, attributes);
			sb.setLength(sb.length() - 1);
			sb.append("/>");
			return this;
		}

		Xml close(String tag) {
			sb.append("</").append(tag).append('>');
			return this;
		}

		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}

		@Override
		public String toString() {
			return sb.toString();
		}
	}

	/** The barcode as Interleaved 2 of 5 (an odd digit count gets a leading 0) in a BMP. */
	static byte[] barcodeImage(String digits) {
		if (digits.length() % 2 == 1) {
			digits = "0" + digits;
		}
		StringBuilder bars = new StringBuilder("nnnn"); // start: bar, space, bar, space
		for (int i = 0; i < digits.length(); i += 2) {
			String black = I25[digits.charAt(i) - '0'];
			String white = I25[digits.charAt(i + 1) - '0'];
			for (int k = 0; k < 5; k++) {
				bars.append(black.charAt(k)).append(white.charAt(k));
			}
		}
		bars.append("wnn"); // stop: wide bar, space, bar
		int narrow = 2;
		int wide = 5;
		int codeWidth = 0;
		for (char c : bars.toString().toCharArray()) {
			codeWidth += c == 'w' ? wide : narrow;
		}
		int width = codeWidth + 20;
		int height = 60;
		while (!sevenBit(width) || !sevenBit(height) || !sevenBit(4 * width * height) || !sevenBit(4 * width * height + 66)) {
			if (++height > 90) {
				height = 60;
				width++;
			}
		}
		boolean[] dark = new boolean[width];
		int x = (width - codeWidth) / 2;
		for (int i = 0; i < bars.length(); i++) {
			int w = bars.charAt(i) == 'w' ? wide : narrow;
			Arrays.fill(dark, x, x + w, i % 2 == 0);
			x += w;
		}
		byte[] bmp = new byte[66 + 4 * width * height];
		bmp[0] = 'B';
		bmp[1] = 'M';
		int[] fields = { 2, bmp.length, 10, 66, 14, 40, 18, width, 22, height, 30, 3, 34, 4 * width * height,
				54, 0x007F0000, 58, 0x00007F00, 62, 0x0000007F };
		for (int i = 0; i < fields.length; i += 2) {
			putInt(bmp, fields[i], fields[i + 1]);
		}
		bmp[26] = 1; // planes
		bmp[28] = 32; // bits a pixel
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int at = 66 + 4 * (row * width + col);
				byte level = dark[col] ? 0 : (byte) 0x7F;
				bmp[at] = level;
				bmp[at + 1] = level;
				bmp[at + 2] = level;
			}
		}
		return bmp;
	}

	private static boolean sevenBit(int value) {
		return (value & 0x80808080) == 0;
	}

	private static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}
}
