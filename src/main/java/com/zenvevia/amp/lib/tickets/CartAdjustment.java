/*
 * Holds a cart adjustment and writes it as a childless CA element, with its amount, id and name as
 * attributes.
 */
package com.zenvevia.amp.lib.tickets;

public class CartAdjustment implements AmpXmlSerializable {

	private static final String XML_TAG_CART_ADJUSTMENT = "CA";
	
	private static final String XML_ATTRIBUTE_AMOUNT = "amount";
	private static final String XML_ATTRIBUTE_ID = "id";
	private static final String XML_ATTRIBUTE_NAME = "name";
	
	/**
	 * Primitive, so it is always written, truncated to two decimals: 5.678 gives "5.67" and an
	 * unset value gives "0.00".
	 */
	private double amount;
	/**
	 * Always written; "0" when never set.
	 */
	private int id;
	/**
	 * Left out of the XML when null.
	 */
	private String name;
	
	@Override
	public void addYourself(AmpXmlSerializer xmlSerializer)
			throws AmpTicketsXmlSerializationException {
		xmlSerializer.addEntry(this, XML_TAG_CART_ADJUSTMENT);
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xmlSerializer)
			throws AmpTicketsXmlSerializationException {
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_AMOUNT, xmlSerializer.doubleToString(amount));
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_ID, Integer.toString(id));
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_NAME, name);
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xmlSerializer)
			throws AmpTicketsXmlSerializationException {
		// no children
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
