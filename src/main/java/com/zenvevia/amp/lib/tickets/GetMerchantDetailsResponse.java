/*
 * Parses the reply that lists a merchant's billing types and shipping methods. newInstance creates
 * the parser and the response. parseResponse then reads the merchant_id attribute and scans the
 * rest of the document, turning each BILLINGTYPE element into a BillingType and each
 * SHIPPINGMETHOD element into a ShippingMethod, both in document order. There are no container
 * elements here: the main loop matches these rows directly, and every other start tag is logged
 * and skipped.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMerchantDetailsResponse
	extends AccessoResponse {

	static final String XML_ATTRIBUTE_SERVICE_MERCHANT_ID = "merchant_id";
	static final String XML_TAG_BILLING_TYPE = "BILLINGTYPE";
	static final String XML_TAG_SHIPPING_METHOD = "SHIPPINGMETHOD";

	private static final String LOG_TAG = GetMerchantDetailsResponse.class.getName();

	//***********************************
	//		XML Parsing Data
	//***********************************
	private String merchantId;
	/**
	 * Both lists grow only during parsing and are returned as these same instances. When no
	 * element of a kind appears, its list is empty, not null.
	 */
	private final List<BillingType> billingTypes = new ArrayList<BillingType>();
	private final List<ShippingMethod> shippingMethods = new ArrayList<ShippingMethod>();

	//***********************************
	//		Methods
	//***********************************
	/**
	 * @return the merchantId
	 */
	public final String getMerchantId() {
		return merchantId;
	}
	/**
	 * @return the billingTypes
	 */
	public final List<BillingType> getBillingTypes() {
		return billingTypes;
	}
	/**
	 * @return the shippingMethods
	 */
	public final List<ShippingMethod> getShippingMethods() {
		return shippingMethods;
	}

	/**
	 * Wraps every failure from parser creation or parsing, runtime exceptions included, in
	 * AmpTicketsResponseException with the cause attached, so a half-filled response is never
	 * returned.
	 */
	static final GetMerchantDetailsResponse newInstance(final String responseXml, final GetMerchantDetailsRequest request)
		throws AmpTicketsResponseException {
		try {
			final XmlPullParser responseParser = createResponseXmlPullParser(responseXml);
			final GetMerchantDetailsResponse response = new GetMerchantDetailsResponse(request);
			response.parseResponse(responseParser);
			return response;
		} catch(Exception e) {
			throw new AmpTicketsResponseException(String.format("Error parsing response XML: %s", e.getMessage()), e);
		}
	}

	private GetMerchantDetailsResponse(final GetMerchantDetailsRequest request) {
		super(request);
	}

	@Override
	protected void parseResponse(final XmlPullParser parser) throws XmlPullParserException, IOException {
		super.parseResponse(parser);

		// Read right after the base class has run, while the parser is still on the start tag that
		// carries merchant_id; null if the attribute is missing.
		merchantId = parser.getAttributeValue(null, XML_ATTRIBUTE_SERVICE_MERCHANT_ID);

		// Runs to END_DOCUMENT and acts only on START_TAG events. Names are matched ignoring case,
		// so "billingtype" is accepted too.
		for(int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			switch(eventType) {
			case XmlPullParser.START_TAG:
				if(parser.getName().equalsIgnoreCase(XML_TAG_BILLING_TYPE)) {
					billingTypes.add(BillingType.newInstance(parser));
				}
				else if(parser.getName().equalsIgnoreCase(XML_TAG_SHIPPING_METHOD)) {
					shippingMethods.add(ShippingMethod.newInstance(parser));
				}
				else {
					AccessoTicketServices.logWarning(
						LOG_TAG,
						String.format(
							"Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
							parser.getName()
						)
					);
					// Skipping unknown elements keeps their contents from being read as rows by
					// this loop.
					advanceParserToNextEndTag(parser);
				}
			break;
			}
		}
	}

	/**
	 * One billing option offered by the merchant, taken from the attributes of a BILLINGTYPE
	 * element. Every field is the raw attribute string except the visible flag.
	 */
	public static final class BillingType {

		public static final String BILLING_ID_MC = "1";
		public static final String BILLING_ID_VISA = "2";
		public static final String BILLING_ID_AMEX = "3";
		public static final String BILLING_ID_DISC = "15";

		static final String XML_ATTRIBUTE_BILLING_TYPE_BILLING_ID = "billing_id";
		static final String XML_ATTRIBUTE_BILLING_TYPE = "billing_type";
		static final String XML_ATTRIBUTE_BILLING_TYPE_AUTHORIZATION_TYPE = "auth_type";
		static final String XML_ATTRIBUTE_BILLING_TYPE_CARD_TYPE_CODE = "card_type_code";
		static final String XML_ATTRIBUTE_BILLING_TYPE_CATEGORY_ID = "category_id";
		static final String XML_ATTRIBUTE_BILLING_TYPE_CATEGORY_DESCRIPTION = "category_desc";
		static final String XML_ATTRIBUTE_BILLING_TYPE_CEPAY_MERCHANT_ID = "cepay_merchant_id";
		static final String XML_ATTRIBUTE_BILLING_TYPE_NAME = "name";
		static final String XML_ATTRIBUTE_BILLING_TYPE_VISIBLE = "visible";

		//***********************************
		//		XML Parsing Data
		//***********************************
		private String id;
		private String type;
		private String authorizationType;
		private String cardTypeCode;
		private String categoryId;
		private String categoryDescription;
		private String cePayMerchantId;
		private String name;
		private boolean isVisible;

		//***********************************
		//		Methods
		//***********************************
		/**
		 * @return the id
		 */
		public final String getId() {
			return id;
		}
		/**
		 * @return the type
		 */
		public final String getType() {
			return type;
		}
		/**
		 * @return the authorizationType
		 */
		public final String getAuthorizationType() {
			return authorizationType;
		}
		/**
		 * @return the cardTypeCode
		 */
		public final String getCardTypeCode() {
			return cardTypeCode;
		}
		/**
		 * @return the categoryId
		 */
		public final String getCategoryId() {
			return categoryId;
		}
		/**
		 * @return the categoryDescription
		 */
		public final String getCategoryDescription() {
			return categoryDescription;
		}
		/**
		 * @return the cePayMerchantId
		 */
		public final String getCePayMerchantId() {
			return cePayMerchantId;
		}
		/**
		 * @return the name
		 */
		public final String getName() {
			return name;
		}
		@Override
		public final String toString() {
			// Returns the name attribute as it was read, which is null when the element lacked it.
			return name;
		}
		/**
		 * @return the isVisible
		 */
		public final boolean isVisible() {
			return isVisible;
		}

		/**
		 * Expects the parser on a BILLINGTYPE start tag. All attributes are read there before
		 * advanceParserToNextEndTag moves on, which lets parseResponse continue with the following
		 * elements.
		 */
		static final BillingType newInstance(final XmlPullParser parser) throws XmlPullParserException, IOException {
			final BillingType instance = new BillingType();
			instance.parseContents(parser);
			return instance;
		}

		private BillingType() {}

		private void parseContents(final XmlPullParser parser)
			throws XmlPullParserException, IOException {
			id = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_BILLING_ID);
			type = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE);
			authorizationType = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_AUTHORIZATION_TYPE);
			cardTypeCode = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_CARD_TYPE_CODE);
			categoryId = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_CATEGORY_ID);
			categoryDescription = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_CATEGORY_DESCRIPTION);
			cePayMerchantId = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_CEPAY_MERCHANT_ID);
			name = parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_NAME);
			// Boolean.parseBoolean gives true only for "true" in any letter case. An absent
			// attribute or any other text, such as "1" or "yes", gives false.
			isVisible = Boolean.parseBoolean(parser.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE_VISIBLE));
			advanceParserToNextEndTag(parser);
		}
	}
}
