package com.zenvevia.amp.lib.tickets;

/**
 * A payment entry of an Accesso API {@link PurchaseRequest}
 * @see PurchaseRequest
 */

public class PaymentRequestEntry implements AmpXmlSerializable
{	
	///////////////////////////////////////////////////////////////////////////
	// XML tag and attribute constants
	///////////////////////////////////////////////////////////////////////////
	
	private static final String XML_ATTRIBUTE_ACCOUNT_NUMBER = "account_number";
	private static final String XML_ATTRIBUTE_AMOUNT = "amount";
	private static final String XML_ATTRIBUTE_AUTH_TYPE = "auth_type";
	private static final String XML_ATTRIBUTE_BILLING_ID = "billing_id";
	private static final String XML_ATTRIBUTE_BILLING_TYPE = "billing_type";
	private static final String XML_ATTRIBUTE_CARDHOLDER_NAME = "cardholder_name";
	private static final String XML_ATTRIBUTE_CARD_EXPIRE_DATE = "card_expire_date";
	private static final String XML_ATTRIBUTE_CEPAY_MERCHANT_ID = "cepay_merchant_id";
	private static final String XML_ATTRIBUTE_CVV2 = "cvv2";
	/**
	 * Element name under which this entry is written.
	 */
	private static final String XML_TAG_PAYMENT = "PAYMENT";
	
	
	///////////////////////////////////////////////////////////////////////////
	// Public property accessors
	///////////////////////////////////////////////////////////////////////////

	/**
	 * @return the payment account number
	 */
	
	public long getAccountNumber() { return (accountNumber); }

	/**
	 * Set the payment account number
	 * @param accountNumber the payment account number
	 */
	
	public void setAccountNumber(final long accountNumber) { this.accountNumber = accountNumber; }
	/**
	 * Primitive fields default to 0 and are still written as "0" when never set.
	 */
	private long accountNumber;

	/**
	 * @return the payment amount
	 */
	
	public double getAmount() { return (amount); }

	/**
	 * Set the payment amount
	 * @param amount the payment amount
	 */
	
	public void setAmount(final double amount) { this.amount = amount; }
	private double amount;

	/**
	 * @return the payment authorization type
	 */
	
	public String getAuthType() { return (authType); }

	/**
	 * Set the payment authorization type
	 * @param authType the payment authorization type
	 */
	
	public void setAuthType(final String authType) { this.authType = authType; }
	/**
	 * Written as given, so it is null when never set.
	 */
	private String authType;

	/**
	 * @return the payment billing ID
	 */
	
	public int getBillingId() { return (billingId); }

	/**
	 * Set the payment billing ID
	 * @param billingId the payment billing ID
	 */
	
	public void setBillingId(final int billingId) { this.billingId = billingId; }
	private int billingId;

	/**
	 * @return the payment billing type
	 */
	
	public String getBillingType() { return (billingType); }

	/**
	 * Set the payment billing type
	 * @param billingType the payment billing type
	 */
	
	public void setBillingType(final String billingType) { this.billingType = billingType; }
	private String billingType;

	/**
	 * @return the payment expiration date
	 */
	
	public int getCardExpireDate() { return (cardExpireDate); }

	/**
	 * Set the payment expiration date
	 * @param cardExpireDate the payment expiration date
	 */
	
	public void setCardExpireDate(final int cardExpireDate) { this.cardExpireDate = cardExpireDate; }
	/**
	 * As an int, a value with a leading zero such as 0125 is written as "125".
	 */
	private int cardExpireDate;

	/**
	 * @return the payment cardholder name
	 */
	
	public String getCardholderName() { return (cardholderName); }

	/**
	 * Set the payment cardholder name
	 * @param cardholderName the payment cardholder name
	 */
	
	public void setCardholderName(final String cardholderName) { this.cardholderName = cardholderName; }
	private String cardholderName;

	/**
	 * @return the payment Cepay merchant ID
	 */
	
	public long getCepayMerchantId() { return (cepayMerchantId); }

	/**
	 * Set the Cepay merchant ID
	 * @param cepayMerchantId the Cepay merchant ID
	 */
	
	public void setCepayMerchantId(final long cepayMerchantId) { this.cepayMerchantId = cepayMerchantId; }
	private long cepayMerchantId;

	/**
	 * @return the payment CVV2 verification code
	 */
	
	public int getCvv2() { return (cvv2); }

	/**
	 * Set the CVV2 verification code
	 * @param cvv2 the CVV2 verification code
	 */
	
	public void setCvv2(final int cvv2) { this.cvv2 = cvv2; }
	/**
	 * As with the expiry date, a leading zero is not kept once converted to an int.
	 */
	private int cvv2;


	/**
	 * Writes this entry as a PAYMENT element through the serializer.
	 */
	@Override
	public void addYourself(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		xml.addEntry(this, XML_TAG_PAYMENT);
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// All nine attributes are written on every call. The numeric ones are always present, even
		// if left at 0.
		xml.addXmlAttribute(XML_ATTRIBUTE_ACCOUNT_NUMBER, Long.toString(accountNumber));
		// Boxed so that the serializer's shared double formatting is used rather than
		// Double.toString.
		xml.addXmlAttribute(XML_ATTRIBUTE_AMOUNT, xml.doubleToString(Double.valueOf(amount)));
		xml.addXmlAttribute(XML_ATTRIBUTE_AUTH_TYPE, authType);
		xml.addXmlAttribute(XML_ATTRIBUTE_BILLING_ID, Integer.toString(billingId));
		xml.addXmlAttribute(XML_ATTRIBUTE_BILLING_TYPE, billingType);
		xml.addXmlAttribute(XML_ATTRIBUTE_CARD_EXPIRE_DATE, Integer.toString(cardExpireDate));
		xml.addXmlAttribute(XML_ATTRIBUTE_CARDHOLDER_NAME, cardholderName);
		xml.addXmlAttribute(XML_ATTRIBUTE_CEPAY_MERCHANT_ID, Long.toString(cepayMerchantId));
		xml.addXmlAttribute(XML_ATTRIBUTE_CVV2, Integer.toString(cvv2));
	}

	/**
	 * A payment entry has no child elements; everything is carried in attributes.
	 */
	@Override
	public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// Do nothing
	}
}
