/*
 * Turns the XML reply to GetMerchantPackageList into objects. newInstance builds a pull parser
 * from the text and lets the base class read its part, then parseResponse reads cart_limit and
 * show_details and walks the document, collecting every package found under PS elements. Each P
 * element becomes a MerchantPackage, which reads its attributes and gathers CT children as
 * CustomerType, E children as Event and CHARACS attributes into a map, skipping anything else.
 * Every nested parse leaves the parser on its own element's end tag, which is what lets each
 * enclosing loop stop at the right END_TAG. createProduct later combines one package with one of
 * its customer types into a Product.
 */
package com.zenvevia.amp.lib.tickets;

import android.util.Log;

import com.zenvevia.amp.lib.accesso.Product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMerchantPackageListResponse extends AccessoResponse {

	private static final String LOG_TAG = GetMerchantPackageListResponse.class.getName();
	
	static final String XML_TAG_PACKAGE_SET = "PS";
	
	static final String XML_ATTRIBUTE_SERVICE_CART_LIMIT = "cart_limit";
	static final String XML_ATTRIBUTE_SERVICE_SHOW_DETAILS = "show_details";
	
	
	
	static final String XML_TAG_PACKAGE = "P";
	
	/**
	 * Set once by parseResponse from the attributes read before the loop.
	 */
	private Integer cartLimit;
	private boolean showDetails;
	/**
	 * Accumulates packages across every PS element in the document, in document order.
	 */
	private final List<MerchantPackage> packages = new ArrayList<MerchantPackage>();
	
	
	public final Integer getCartLimit() {
		return cartLimit;
	}

	
	public final boolean isShowDetails() {
		return showDetails;
	}

	
	/**
	 * Returns the live list built during parsing, so callers can change it.
	 */
	public final List<MerchantPackage> getPackages() {
		return packages;
	}
	
	/**
	 * Any exception raised while building the parser or parsing, including NumberFormatException
	 * from a malformed numeric attribute, is wrapped in one AmpTicketsResponseException carrying
	 * the original message and cause. Callers therefore see a single failure type and never
	 * receive a half-filled response.
	 */
	static final GetMerchantPackageListResponse newInstance(String xmlBody, GetMerchantPackageListRequest request) throws AmpTicketsResponseException {
		try {
			
			XmlPullParser parser = createResponseXmlPullParser(xmlBody);
			GetMerchantPackageListResponse response = new GetMerchantPackageListResponse(request);
			response.parseResponse(parser);
			return response;
			
		} catch (Exception ex) {
			throw new AmpTicketsResponseException(String.format("Error parsing response XML: %s", ex.getMessage()), ex);
		}
	}
	
	/**
	 * Private, so instances come only from newInstance, which always parses before returning.
	 */
	private GetMerchantPackageListResponse(GetMerchantPackageListRequest request) {
		super(request);
	}
	
	@Override
	protected void parseResponse(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {
		// The base class reads first. The two attributes below are read before the loop calls
		// next(), so they come from whichever element the parser sits on when super.parseResponse
		// returns.
		super.parseResponse(parser);
		
		this.cartLimit = parseIntegerValue(parser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_CART_LIMIT));
		this.showDetails = parseBooleanFromYN(parser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_SHOW_DETAILS));
		
		// Only START_TAG events are handled; text, whitespace and end tags are passed over until
		// END_DOCUMENT. If several PS elements appear, all of them append to the same packages
		// list.
		for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			switch (eventType) {

			case XmlPullParser.START_TAG:

				// The match is case-insensitive, so ps and Ps are also accepted.
				if (parser.getName().equalsIgnoreCase(XML_TAG_PACKAGE_SET)) {
					parsePackages(parser); // Advances the parser past our TAG to the corresponding END_TAG
				} else {
					AccessoTicketServices.logWarning(LOG_TAG, String.format("Unexpected tag '%s' encountered while parsing XML response; ignoring this tag", parser.getName()));
					advanceParserToNextEndTag(parser); // Advance the parser to disregard this element and its contents
				}
				
				break;
			}
		}
		
	}
	
	/**
	 * Called with the parser on a PS start tag. The loop stops at the first END_TAG it meets, and
	 * that is the PS end tag only because every child handler consumes its own element through its
	 * end tag. A handler that returned early would end the package set at the child's END_TAG,
	 * leaving later P elements to the outer loop's unexpected-tag branch.
	 */
	private void parsePackages(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {

		for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
			switch (eventType) {

			case XmlPullParser.START_TAG:
				
				if (parser.getName().equalsIgnoreCase(XML_TAG_PACKAGE)) {
					// MerchantPackage.newInstance returns with the parser on this P element's end
					// tag.
					packages.add(MerchantPackage.newInstance(parser));
				} else {
					AccessoTicketServices.logWarning(LOG_TAG, String.format("Unexpected tag '%s' encountered while parsing XML response; ignoring this tag", parser.getName()));
					advanceParserToNextEndTag(parser); // Advance the parser to disregard this element and its contents
				}

				break;
				
			}
		}
	}
	
	/**
	 * One P element: plain attributes, plus lists of customer types and events and a map of
	 * characteristics, all filled by parseContents.
	 */
	public static final class MerchantPackage {

		private static final String LOG_TAG = MerchantPackage.class.getName();
		
		static final String XML_ATTRIBUTE_PACKAGE_ID = "id";
		static final String XML_ATTRIBUTE_PACKAGE_TYPE = "type";
		static final String XML_ATTRIBUTE_PACKAGE_NAME = "name";
		static final String XML_ATTRIBUTE_PACKAGE_DESCRIPTION = "desc";
		static final String XML_ATTRIBUTE_PACKAGE_ASSOC_KEYWORDS = "assoc_keywords";
		static final String XML_ATTRIBUTE_PACKAGE_KEYWORD = "keyword";
		static final String XML_ATTRIBUTE_PACKAGE_DATE = "date";
		static final String XML_ATTRIBUTE_PACKAGE_MAX_QUANTITY = "max_quantity";
		static final String XML_ATTRIBUTE_PACKAGE_MIN_QUANTITY = "min_quantity";
		static final String XML_ATTRIBUTE_PACKAGE_MIN_RETAIL_AMOUNT = "min_retail_amount";
		static final String XML_ATTRIBUTE_PACKAGE_VARIABLE_PRICE_FLAG = "variable_price_flag";
		static final String XML_ATTRIBUTE_PACKAGE_TAX = "tax";
		static final String XML_ATTRIBUTE_PACKAGE_SHIPPING_TYPE_FLAG = "shipping_type_flag";
		static final String XML_ATTRIBUTE_PACKAGE_SHOP_IMAGE = "shop_image";
		static final String XML_ATTRIBUTE_PACKAGE_PRINT_MOVIE = "print_movie";
		static final String XML_ATTRIBUTE_PACKAGE_EXTRA_MOVIE = "extra_movie";
		static final String XML_ATTRIBUTE_PACKAGE_SEASON_PASS_FLAG = "season_pass_flag";
		static final String XML_ATTRIBUTE_PACKAGE_SEASON_PASS_YEAR = "season_pass_year";
		

		
		static final String XML_TAG_CUSTOMER_TYPE = "CT";
		static final String XML_TAG_EVENT = "E";
		static final String XML_TAG_CHARACTERISTICS = "CHARACS";
		static final String XML_TAG_CROSS_SELL = "CROSS_SELL";
		
		private String id;
		private String type;
		private String name;
		private String description;
		private String associatedKeywords;
		private String keyword;
		private String date;
		/**
		 * maxQuantity, minQuantity, minRetailAmount and the two flags go through
		 * parseIntegerValue, parseMonetaryValue and parseBooleanFrom01. The other fields keep the
		 * raw attribute text, which is null when the attribute is absent.
		 */
		private Integer maxQuantity;
		private Integer minQuantity;
		private Double minRetailAmount;
		private Boolean variablePriceFlag;
		private String tax;
		private String shippingTypeFlag;
		private String shopImage;
		private String printMovie;
		private String extraMovie;
		private Boolean seasonPassFlag;
		private String seasonPassYear;
		private final List<CustomerType> customerTypes = new ArrayList<CustomerType>();
		private final List<Event> events = new ArrayList<Event>();
		/**
		 * Keys are the attribute names of CHARACS elements; a repeated name in a later CHARACS
		 * overwrites the earlier value.
		 */
		private final Map<String,String> characteristics = new HashMap<String,String>();


		/**
		 * Each call writes the current keyword to the debug log before returning it.
		 */
		public String getKeyword() {
			Log.d("GetMerchantPackageList", "Returning keyword: "+keyword);
			return this.keyword;
		}
		/**
		 * createProduct reads keyword at call time, so a value set here is used by products
		 * created afterwards.
		 */
		public void setKeyword(String keyword) {
			this.keyword = keyword;
		}
		public final String getId() {
			return id;
		}

		public final String getType() {
			return type;
		}

		public final String getName() {
			return name;
		}

		public final String getDescription() {
			return description;
		}

		public final String getAssociatedKeywords() {
			return associatedKeywords;
		}

		public final String getDate() {
			return date;
		}

		public final Integer getMaxQuantity() {
			return maxQuantity;
		}

		public final Integer getMinQuantity() {
			return minQuantity;
		}

		public final Double getMinRetailAmount() {
			return minRetailAmount;
		}

		public final Boolean getVariablePriceFlag() {
			return variablePriceFlag;
		}

		public final String getTax() {
			return tax;
		}

		public final String getShippingTypeFlag() {
			return shippingTypeFlag;
		}

		public final String getShopImage() {
			return shopImage;
		}

		public final String getPrintMovie() {
			return printMovie;
		}

		public final String getExtraMovie() {
			return extraMovie;
		}

		public final Boolean getSeasonPassFlag() {
			return seasonPassFlag;
		}

		public final String getSeasonPassYear() {
			return seasonPassYear;
		}

		/**
		 * Returns the live list, as getEvents and getCharacteristics do for their collections.
		 */
		public final List<CustomerType> getCustomerTypes() {
			return customerTypes;
		}

		public final List<Event> getEvents() {
			return events;
		}

		public final Map<String, String> getCharacteristics() {
			return characteristics;
		}





		/**
		 * Expects the parser on a P start tag and returns with it on that element's end tag.
		 */
		static final MerchantPackage newInstance(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {
			MerchantPackage merchantPackage = new MerchantPackage();
			merchantPackage.parseContents(parser);
			return merchantPackage;
		}
		
		private MerchantPackage() {
			
		}
		
		private void parseContents(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {

			// Attributes must be read before the first next() below moves the parser off this
			// start tag. The id is also needed by the CT branch.
			this.id = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_ID);
			this.type = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_TYPE);
			this.name = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_NAME);
			this.description = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_DESCRIPTION);
			this.associatedKeywords = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_ASSOC_KEYWORDS);
			this.keyword = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_KEYWORD);
			Log.d("GetMerchantPackageList", "keyword is"+keyword);
			this.date = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_DATE);
			this.maxQuantity = parseIntegerValue(parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_MAX_QUANTITY));
			this.minQuantity = parseIntegerValue(parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_MIN_QUANTITY));
			this.minRetailAmount = parseMonetaryValue(parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_MIN_RETAIL_AMOUNT));
			this.variablePriceFlag = parseBooleanFrom01(parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_VARIABLE_PRICE_FLAG));
			this.tax = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_TAX);
			this.shippingTypeFlag = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_SHIPPING_TYPE_FLAG);
			this.shopImage = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_SHOP_IMAGE);
			this.printMovie = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_PRINT_MOVIE);
			this.extraMovie = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_EXTRA_MOVIE);
			this.seasonPassFlag = parseBooleanFrom01(parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_SEASON_PASS_FLAG));
			this.seasonPassYear = parser.getAttributeValue(null, XML_ATTRIBUTE_PACKAGE_SEASON_PASS_YEAR);			
			
			// For an empty <P/> the first next() already yields END_TAG, so the package keeps
			// empty lists and map. Otherwise each child handler consumes its own element, so the
			// END_TAG that stops this loop is this P's own.
			for (int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next()) {
				switch (eventType) {

				case XmlPullParser.START_TAG:
					
					if (parser.getName().equalsIgnoreCase(XML_TAG_CUSTOMER_TYPE)) {
						// Passes this.id, already read above, so every customer type records its
						// owning package.
						customerTypes.add(CustomerType.newInstance(parser, this.id));
					} else if (parser.getName().equalsIgnoreCase(XML_TAG_EVENT)) { 
						events.add(Event.newInstance(parser));
					} else if (parser.getName().equalsIgnoreCase(XML_TAG_CHARACTERISTICS)) {
						parseCharacteristics(parser);
					} else if (parser.getName().equalsIgnoreCase(XML_TAG_CROSS_SELL)) {
						// The CROSS_SELL contents are skipped entirely, and a warning is logged
						// for each occurrence.
						advanceParserToNextEndTag(parser); // Advance the parser to disregard this element and its contents 
						AccessoTicketServices.logWarning(LOG_TAG, String.format("Ignoring tag '%s' due to incomplete documentation of contents", XML_TAG_CROSS_SELL));
					} else {
						AccessoTicketServices.logWarning(LOG_TAG, String.format("Unexpected tag '%s' encountered while parsing XML response; ignoring this tag", parser.getName()));
						advanceParserToNextEndTag(parser); // Advance the parser to disregard this element and its contents
					}
					break;
				}
			}	
		
		}
		
		/**
		 * Copies every attribute of the CHARACS element into the map; for example, <CHARACS
		 * color="red" size="L"/> adds color=red and size=L. It then skips any child content so the
		 * caller's loop resumes after this element.
		 */
		private void parseCharacteristics(XmlPullParser parser) throws XmlPullParserException, IOException {

			for (int i = 0; i < parser.getAttributeCount(); i++) {
				characteristics.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			}
			advanceParserToNextEndTag(parser); // Advance the parser to disregard this element and its contents

		
		}
		
		/**
		 * Builds one Product from this package and the given customer type. The name, description,
		 * amounts and customer type id come from ct. The keywords, keyword and numeric id come
		 * from the package, and the package itself is attached.
		 */
		public Product createProduct(CustomerType ct) {
			Product prod = new Product(ct.getName());
			if(associatedKeywords != null){
				// String.split drops trailing empty strings and keeps spaces, so "a, b," yields
				// ["a", " b"].
				String[] pieces = associatedKeywords.split(",");
				
				prod.setKeywords(new ArrayList<String>(Arrays.asList(pieces)));
			}else{
				
				// With no assoc_keywords attribute, the product gets a fresh empty list rather
				// than null.
				prod.setKeywords(new ArrayList<String>());
			}
			if(keyword != null){
				prod.setKeyword(keyword);
			}else{
				
				// A missing keyword attribute becomes the empty string on the product.
				prod.setKeyword("");
			}
			
			// Integer.parseInt throws NumberFormatException when the id attribute was missing or
			// is not a decimal integer such as "1042", so only packages with numeric ids can
			// become products.
			prod.setId(Integer.parseInt(this.getId()));
			prod.setDescription(ct.getDescription());
			prod.setRetailAmount(ct.getRetailAmount());
			// Reads ct.id directly, since the enclosing class can reach a nested class's private
			// field.
			prod.setCustomerType(ct.id);
			prod.setFee(ct.getFees());
			prod.setFeeTotal(ct.getFeeTotal());
			prod.setTax(ct.getTaxAmount());
			prod.setMerchantPackage(this);
			// Logs the name and retail amount, then the product's own string form, at debug level
			// for each product created.
			String desc = "Adding product: " + prod.getName()+  " price: " + prod.getRetailAmount();
			Log.d("createProduct", desc);
			Log.d("createProduct", prod.toString());
			return prod;
			
			
		}
	}
	
	/**
	 * One CT element inside a package. Its attributes are copied, newInstance sets its packageId,
	 * and any child elements are discarded.
	 */
	public static final class CustomerType {

		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_ID = "id";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_NAME = "name";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_DESCRIPTION = "desc";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_ACTIVE = "active";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_RETAIL_AMOUNT = "retail_amount";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_FEES = "fees";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_FEETOTAL = "fee_total";
		static final String XML_ATTRIBUTE_CUSTOMER_TYPE_TAX_AMOUNT = "tax_amount";

		private String id;
		private String name;
		private String description;
		private String active;
		private Double retailAmount;
		private Double fees;
		private Double feeTotal;
		private Double taxAmount;
		private String packageId;
		

		
		public final String getId() {	return id;	}
		public final String getName() {	return name;	}
		public final String getDescription() {	return description;	}
		public final String getActive() {	return active;	}
		public final Double getRetailAmount() {	return retailAmount;	}
		public final Double getFees() {	return fees;	}
		public final Double getFeeTotal() {	return feeTotal;	}
		public final Double getTaxAmount() {	return taxAmount;	}
		public final String getPackageId() {return packageId;}
		


		/**
		 * packageId comes from the caller rather than from the XML and is assigned after parsing;
		 * a null package id is stored unchanged.
		 */
		static final CustomerType newInstance(XmlPullParser parser, String packageId) throws XmlPullParserException, IOException, NumberFormatException {
			CustomerType customerType = new CustomerType();
			customerType.parseContents(parser);
			customerType.packageId = packageId;
			return customerType;

		}
		
		private CustomerType() {}
		
		private void parseContents(XmlPullParser parser) throws XmlPullParserException, IOException, NumberFormatException {
			
			this.id = parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_ID);
			this.name = parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_NAME);
			this.description = parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_DESCRIPTION);
			this.active = parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_ACTIVE);
			// Money fields go through parseMonetaryValue; a malformed value surfaces as an
			// exception that the response's newInstance wraps.
			this.retailAmount = parseMonetaryValue(parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_RETAIL_AMOUNT));
			this.fees = parseMonetaryValue(parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_FEES));
			this.feeTotal = parseMonetaryValue(parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_FEETOTAL));
			this.taxAmount = parseMonetaryValue(parser.getAttributeValue(null, XML_ATTRIBUTE_CUSTOMER_TYPE_TAX_AMOUNT));
			
			// Skips any content under CT so that the package loop resumes after this element's end
			// tag.
			advanceParserToNextEndTag(parser);
		}
		
		

		
	}
	
	/**
	 * One E element inside a package. All six attributes are kept as raw strings, with null for
	 * any that are absent.
	 */
	public static final class Event {
		
		static final String XML_ATTRIBUTE_EVENT_ID = "id";
		static final String XML_ATTRIBUTE_EVENT_NAME = "name";
		static final String XML_ATTRIBUTE_EVENT_DATE = "date";
		static final String XML_ATTRIBUTE_EVENT_SEATING = "seating";
		static final String XML_ATTRIBUTE_EVENT_VENDOR_ID = "vendor_id";
		static final String XML_ATTRIBUTE_EVENT_VENDOR_NAME = "vendor_name";
		
		private String id;
		private String name;
		private String date;
		private String seating;
		private String vendorId;
		private String vendorName;
		
		public final String getId() {return id;}
		public final String getName() {return name;}
		public final String getDate() {return date;}
		public final String getSeating() {return seating;}
		public final String getVendorId() {return vendorId;}
		public final String getVendorName() {return vendorName;}
		
		static final Event newInstance(XmlPullParser parser) throws XmlPullParserException, IOException {
			Event event = new Event();
			event.parseContents(parser);
			return event;
		}
		
		private Event() {}
		
		private void parseContents(XmlPullParser parser) throws XmlPullParserException, IOException {
			
			this.id = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_ID);
			this.name = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_NAME);
			this.date = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_DATE);
			this.seating = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_SEATING);
			this.vendorId = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_VENDOR_ID);
			this.vendorName = parser.getAttributeValue(null, XML_ATTRIBUTE_EVENT_VENDOR_NAME);
			
			// Skips the element's contents and leaves the parser on its end tag, as the package
			// loop requires.
			advanceParserToNextEndTag(parser);
		}

	}

}
