/*
 * Holds one cart line and writes it as a childless T element. Its six boxed fields become
 * attributes, and each one is left out when null. The three amounts are truncated to two decimals,
 * while the type, package id and quantity are written as plain numbers. An item can be filled
 * through setters or copied from a CartProduct.
 */
package com.zenvevia.amp.lib.tickets;

import com.zenvevia.amp.lib.accesso.CartProduct;

/**
 * Represents an item in the <T> list in a checkcart request.
 */
public class CartItem implements AmpXmlSerializable {

	private static final String XML_TAG_CHECK_CART_ITEM = "T";
	
	private static final String XML_ATTRIBUTE_CUSTOMER_TYPE = "customer_type";
	private static final String XML_ATTRIBUTE_FEE_AMOUNT = "fee_amount";
	private static final String XML_ATTRIBUTE_PACKAGE_ID = "package_id";
	private static final String XML_ATTRIBUTE_QUANTITY = "qty";
	private static final String XML_ATTRIBUTE_RETAIL_AMOUNT = "retail_amount";
	private static final String XML_ATTRIBUTE_TAX_AMOUNT = "tax_amount";
	
	/**
	 * Boxed types let an unset field stay null, so its attribute is omitted rather than written as
	 * zero.
	 */
	private Integer customerType;
	private Double feeAmount;
	private Long packageId;
	private Integer quantity;
	private Double retailAmount;
	private Double taxAmount;
	
	public CartItem() {
		
	}
	
	/**
	 * Quantity comes from the CartProduct itself, and every other field comes from its product. A
	 * null cartProduct, or one whose getProduct() returns null, throws NullPointerException.
	 */
	public CartItem(CartProduct cartProduct) {
		customerType = new Integer(cartProduct.getProduct().getCustomerType());
		feeAmount = cartProduct.getProduct().getFeeTotal();
		packageId = new Long(cartProduct.getProduct().getId());
		quantity = cartProduct.getQuantity();
		retailAmount = cartProduct.getProduct().getRetailAmount();
		taxAmount = cartProduct.getProduct().getTax();
	}
	
	@Override
	public void addYourself(AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException {
		xmlSerializer.addEntry(this, XML_TAG_CHECK_CART_ITEM);
	}

	@Override
	public void addXmlAttributes(AmpXmlSerializer xmlSerializer)
			throws AmpTicketsXmlSerializationException {
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_CUSTOMER_TYPE, customerType);
		// Amounts are truncated, not rounded: a taxAmount of 1.239 is written as "1.23".
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_FEE_AMOUNT, xmlSerializer.doubleToString(feeAmount));
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_PACKAGE_ID, packageId);
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_QUANTITY, quantity);
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_RETAIL_AMOUNT, xmlSerializer.doubleToString(retailAmount));
		xmlSerializer.addXmlAttribute(XML_ATTRIBUTE_TAX_AMOUNT, xmlSerializer.doubleToString(taxAmount));
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xmlSerializer)
			throws AmpTicketsXmlSerializationException {
		// none
	}

	public Integer getCustomerType() {
		return customerType;
	}

	public void setCustomerType(Integer customerType) {
		this.customerType = customerType;
	}

	public Double getFeeAmount() {
		return feeAmount;
	}

	public void setFeeAmount(Double feeAmount) {
		this.feeAmount = feeAmount;
	}

	public Long getPackageId() {
		return packageId;
	}

	public void setPackageId(Long packageId) {
		this.packageId = packageId;
	}

	public Integer getQuantity() {
		return quantity;
	}

	public void setQuantity(Integer quantity) {
		this.quantity = quantity;
	}

	public Double getRetailAmount() {
		return retailAmount;
	}

	public void setRetailAmount(Double retailAmount) {
		this.retailAmount = retailAmount;
	}

	public Double getTaxAmount() {
		return taxAmount;
	}

	public void setTaxAmount(Double taxAmount) {
		this.taxAmount = taxAmount;
	}

}
