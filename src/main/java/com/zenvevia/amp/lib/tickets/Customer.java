/*
 * Models the customer of a ticket purchase and writes it as XML through AmpXmlSerializer. Customer
 * and its nested Address implement AmpXmlSerializable the same way. addYourself passes the object
 * and its tag to the serializer's addEntry, addXmlAttributes writes the element's attributes, and
 * addXmlChildren writes its nested elements. All fields are filled through setters before writing.
 * address must be set, since addXmlChildren calls it without a null check.
 */
package com.zenvevia.amp.lib.tickets;

/**
 * The customer of an Accesso API {@link PurchaseRequest}. Written as a CUSTOMER element with the
 * name as attributes and ADDRESS, PHONE and EMAIL children, the same shape the ViewOrder reply
 * uses for its customer.
 * @see ViewOrderResponse.Customer
 */
public class Customer implements AmpXmlSerializable
{
	private static final String XML_TAG_CUSTOMER = "CUSTOMER";
	private static final String XML_TAG_PHONE = "PHONE";
	private static final String XML_TAG_EMAIL = "EMAIL";

	private static final String XML_ATTRIBUTE_FIRST_NAME = "first_name";
	private static final String XML_ATTRIBUTE_LAST_NAME = "last_name";
	private static final String XML_ATTRIBUTE_PHONE_NUMBER = "number";
	private static final String XML_ATTRIBUTE_EMAIL_ADDRESS = "address";
	private static final String XML_ATTRIBUTE_EMAIL_OPT_IN = "opt_in";
	private static final String XML_ATTRIBUTE_EMAIL_OPT_IN2 = "opt_in2";

	private String firstName;
	private String lastName;
	/**
	 * Kept as a long and written with Long.toString, so only digits survive: 12345 is written as
	 * "12345", and an unset phone as "0".
	 */
	private long phone;
	private String email;
	private Address address;
	/**
	 * Null when the opt-in was not offered; then the attribute is written empty.
	 */
	private Boolean optIn;
	/**
	 * Follows the same null rule as optIn, for the opt_in2 attribute.
	 */
	private Boolean optIn2;

	public String getFirstName() { return firstName; }

	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }

	public void setLastName(String lastName) { this.lastName = lastName; }

	public long getPhone() { return phone; }

	public void setPhone(long phone) { this.phone = phone; }

	public String getEmail() { return email; }

	public void setEmail(String email) { this.email = email; }

	public Address getAddress() { return address; }

	public void setAddress(Address address) { this.address = address; }

	/**
	 * The boolean is boxed into the Boolean field, so once either opt-in setter has been called,
	 * that value can no longer be null.
	 */
	public void setOptIn(boolean optIn) { this.optIn = optIn; }

	public void setOptIn2(boolean optIn2) { this.optIn2 = optIn2; }

	@Override
	public void addYourself(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// Hands this object and the CUSTOMER tag to the serializer's addEntry; Address does the
		// same with ADDRESS.
		xml.addEntry(this, XML_TAG_CUSTOMER);
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// A null name drops its attribute, by the same rule noted in Address.
		xml.addXmlAttribute(XML_ATTRIBUTE_FIRST_NAME, firstName);
		xml.addXmlAttribute(XML_ATTRIBUTE_LAST_NAME, lastName);
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// Children are written in this order: address, phone, email.
		address.addYourself(xml);

		// PHONE and EMAIL are opened and closed here by hand, so each carries attributes only.
		xml.startTag(XML_TAG_PHONE);
		xml.addXmlAttribute(XML_ATTRIBUTE_PHONE_NUMBER, Long.toString(phone));
		xml.endTag(XML_TAG_PHONE);

		xml.startTag(XML_TAG_EMAIL);
		xml.addXmlAttribute(XML_ATTRIBUTE_EMAIL_ADDRESS, email);
		// Both opt-ins pass through the serializer's toYN, which receives the Boolean fields as
		// they stand, null included.
		xml.addXmlAttribute(XML_ATTRIBUTE_EMAIL_OPT_IN, xml.toYN(optIn));
		xml.addXmlAttribute(XML_ATTRIBUTE_EMAIL_OPT_IN2, xml.toYN(optIn2));
		xml.endTag(XML_TAG_EMAIL);
	}

	/**
	 * The customer's address, written as an ADDRESS element with attributes only. The type is "B"
	 * for the billing address.
	 */
	public static class Address implements AmpXmlSerializable
	{
		private static final String XML_TAG_ADDRESS = "ADDRESS";

		private static final String XML_ATTRIBUTE_STREET = "street";
		private static final String XML_ATTRIBUTE_CITY = "city";
		private static final String XML_ATTRIBUTE_STATE = "state";
		private static final String XML_ATTRIBUTE_ZIP = "zip";
		private static final String XML_ATTRIBUTE_COUNTRY = "country";
		private static final String XML_ATTRIBUTE_TYPE = "type";

		private String street1;
		private String city;
		private String state;
		private String zip;
		private String country;
		private String type;

		/**
		 * Every field starts null and is set through the setters; any field still null when
		 * written is left out of the ADDRESS element.
		 */
		public Address() {
		}

		public String getStreet1() { return street1; }

		public void setStreet1(String street1) { this.street1 = street1; }

		public String getCity() { return city; }

		public void setCity(String city) { this.city = city; }

		public void setState(String state) { this.state = state; }

		public String getZip() { return zip; }

		public void setZip(String zip) { this.zip = zip; }

		public void setCountry(String country) { this.country = country; }

		public void setType(String type) { this.type = type; }

		@Override
		public void addYourself(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
			xml.addEntry(this, XML_TAG_ADDRESS);
		}

		@Override
		public void addXmlAttributes(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
			// A null value leaves its attribute out.
			xml.addXmlAttribute(XML_ATTRIBUTE_STREET, street1);
			xml.addXmlAttribute(XML_ATTRIBUTE_CITY, city);
			xml.addXmlAttribute(XML_ATTRIBUTE_STATE, state);
			xml.addXmlAttribute(XML_ATTRIBUTE_ZIP, zip);
			xml.addXmlAttribute(XML_ATTRIBUTE_COUNTRY, country);
			// The type value is written as given; nothing here checks it against "B".
			xml.addXmlAttribute(XML_ATTRIBUTE_TYPE, type);
		}

		/**
		 * Empty because the interface requires the method and ADDRESS has no nested elements.
		 */
		@Override
		public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
			// none
		}
	}
}
