/*
 * Reads one payment element of an Accesso API XML response into fields that have getters but no
 * setters. newInstance creates an empty entry, and parseContents copies each attribute from the
 * parser's current start tag. Amount, billing ID and expire date are converted through
 * AccessoResponse helpers, and status through AccessoResponse.Status.getInstance; all other
 * attributes are kept as raw strings. The parser is then advanced to the next end tag, so the
 * caller must pass a parser positioned on the element's start tag.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constructor is private, so an entry can only be built through newInstance, and its values
 * are fixed once parseContents has run.
 */
public class PaymentResponseEntry {
	///////////////////////////////////////////////////////////////////////////
	// XML tag and attribute constants
	///////////////////////////////////////////////////////////////////////////

	private static final String XML_ATTRIBUTE_ACCOUNT_NUMBER = "account_number";
	/**
	 * Each of these names is looked up with a null namespace in parseContents, so only unprefixed
	 * attributes of the element match.
	 */
	private static final String XML_ATTRIBUTE_AMOUNT = "amount";
	private static final String XML_ATTRIBUTE_APPROVAL_TEXT = "approval_text";
	private static final String XML_ATTRIBUTE_AUTH_ID = "auth_id";
	private static final String XML_ATTRIBUTE_AUTH_TIMESTAMP = "auth_timestamp";
	private static final String XML_ATTRIBUTE_AUTH_TYPE = "auth_type";
	private static final String XML_ATTRIBUTE_AVS_RESPONSE = "avs_response";
	private static final String XML_ATTRIBUTE_BILLING_ID = "billing_id";
	private static final String XML_ATTRIBUTE_BILLING_TYPE = "billing_type";
	private static final String XML_ATTRIBUTE_CARD_TYPE = "card_type";
	private static final String XML_ATTRIBUTE_CARD_TYPE_CODE = "card_type_code";
	private static final String XML_ATTRIBUTE_CARDHOLDER_NAME = "cardholder_name";
	private static final String XML_ATTRIBUTE_CATEGORY_ID = "category_id";
	private static final String XML_ATTRIBUTE_CEPAY_MERCHANT_ID = "cepay_merchant_id";
	private static final String XML_ATTRIBUTE_EXPIRE_DATE = "expire_date";
	private static final String XML_ATTRIBUTE_RESPONSE_CODE = "response_code";
	private static final String XML_ATTRIBUTE_SETTLE = "settle";
	private static final String XML_ATTRIBUTE_STATUS = "status";
	private static final String XML_ATTRIBUTE_ERROR_MSG = "error_msg";

	///////////////////////////////////////////////////////////////////////////
	// Public property accessors
	///////////////////////////////////////////////////////////////////////////

	public String getAccountNumber() { return accountNumber; }
	private String accountNumber;
	
	/**
	 * The amount, billing ID and expire date are held in wrapper types so the results of the
	 * AccessoResponse parse helpers are stored exactly as those helpers return them.
	 */
	public Double  getAmount() { return amount; }
	private Double amount;
	
	public String  getApprovalText() { return approvalText; }
	private String approvalText;
	
	public String getAuthId() { return authId; }
	private String authId;
	
	public String getAuthTimestamp() { return authTimestamp; }
	private String authTimestamp;
	
	public String getAuthType() { return authType; }
	private String authType;
	
	public String getAvsResponse() { return avsResponse; }
	private String avsResponse;
	
	public Integer getBillingId() { return billingId; }
	private Integer billingId;
	
	public String getBillingType() { return billingType; }
	private String billingType;
	
	
	public String getCardType() { return cardType; }
	private String cardType;
	
	public String getCardTypeCode() { return cardTypeCode; }
	private String cardTypeCode;
	
	public String getCardholderName() { return cardholderName; }
	private String cardholderName;
	
	public String getCategoryId() { return categoryId; }
	private String categoryId;
	
	public String getCepayMerchantId() { return cepayMerchantId; }
	private String cepayMerchantId;
	
	public Integer getExpireDate() { return expireDate; }
	private Integer expireDate;
	
	public String getResponseCode() { return responseCode; }
	private String responseCode;
	
	public String getSettle() { return settle; }
	private String settle;
	
	/**
	 * Holds the result of AccessoResponse.Status.getInstance applied to the raw status attribute,
	 * not the attribute text itself.
	 */
	private AccessoResponse.Status status;
	
	public AccessoResponse.Status getStatus() { return status; }
	
	private String errorMsg;
	
	public String getErrorMsg() { return errorMsg; }

	///////////////////////////////////////////////////////////////////////////
	// Factory methods
	///////////////////////////////////////////////////////////////////////////

	public static PaymentResponseEntry newInstance(final XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		// Parsing runs before the entry is returned, so a caller never receives a partly filled
		// entry; any parser or I/O exception propagates out of this method.
		PaymentResponseEntry entry = new PaymentResponseEntry();
		entry.parseContents(xpp);
		return entry;
	}

	///////////////////////////////////////////////////////////////////////////
	// Construction and initialization
	///////////////////////////////////////////////////////////////////////////

	private PaymentResponseEntry() {
		// Do nothing
	}

	///////////////////////////////////////////////////////////////////////////
	// XML parsing
	///////////////////////////////////////////////////////////////////////////

	private void parseContents(final XmlPullParser xpp) throws XmlPullParserException, IOException {
		// Under the XmlPullParser contract, getAttributeValue returns null for an absent
		// attribute, so any of the string getters can return null. Every attribute must be read
		// here, while the parser still sits on the start tag, because attributes are no longer
		// available once it moves on.
		this.accountNumber = xpp.getAttributeValue(null, XML_ATTRIBUTE_ACCOUNT_NUMBER);
		// The amount text is converted by AccessoResponse.parseMonetaryValue rather than by
		// Double.valueOf, keeping money parsing in one shared place.
		this.amount = AccessoResponse.parseMonetaryValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_AMOUNT));
		this.approvalText = xpp.getAttributeValue(null, XML_ATTRIBUTE_APPROVAL_TEXT);
		this.authId = xpp.getAttributeValue(null, XML_ATTRIBUTE_AUTH_ID);
		this.authTimestamp = xpp.getAttributeValue(null, XML_ATTRIBUTE_AUTH_TIMESTAMP);
		this.authType = xpp.getAttributeValue(null, XML_ATTRIBUTE_AUTH_TYPE);
		this.avsResponse = xpp.getAttributeValue(null, XML_ATTRIBUTE_AVS_RESPONSE);
		// Billing ID and expire date share AccessoResponse.parseIntegerValue, so both follow the
		// same conversion rules for their attribute text.
		this.billingId = AccessoResponse.parseIntegerValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_BILLING_ID));
		this.billingType = xpp.getAttributeValue(null, XML_ATTRIBUTE_BILLING_TYPE);
		this.cardType = xpp.getAttributeValue(null, XML_ATTRIBUTE_CARD_TYPE);
		this.cardTypeCode = xpp.getAttributeValue(null, XML_ATTRIBUTE_CARD_TYPE_CODE);
		this.cardholderName = xpp.getAttributeValue(null, XML_ATTRIBUTE_CARDHOLDER_NAME);
		this.categoryId = xpp.getAttributeValue(null, XML_ATTRIBUTE_CATEGORY_ID);
		this.cepayMerchantId = xpp.getAttributeValue(null, XML_ATTRIBUTE_CEPAY_MERCHANT_ID);
		this.expireDate = AccessoResponse.parseIntegerValue(xpp.getAttributeValue(null, XML_ATTRIBUTE_EXPIRE_DATE));
		this.responseCode = xpp.getAttributeValue(null, XML_ATTRIBUTE_RESPONSE_CODE);
		this.settle = xpp.getAttributeValue(null, XML_ATTRIBUTE_SETTLE);
		this.status = AccessoResponse.Status.getInstance(xpp.getAttributeValue(null, XML_ATTRIBUTE_STATUS));
		this.errorMsg = xpp.getAttributeValue(null, XML_ATTRIBUTE_ERROR_MSG);
		
		// Moving to the end tag consumes any content inside the element, so a caller that loops
		// over parser events resumes after this element instead of inside it.
		AccessoResponse.advanceParserToNextEndTag(xpp);
	}
}
