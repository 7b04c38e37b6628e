/*
 * Builds the GetMerchantPackageList call. Callers fill the keyword and promo-code lists, a
 * referring URL and four flags through the adders and setters. The serializer then calls
 * addXmlAttributes, which writes the base attributes, the merchant id and this request's own
 * fields in a fixed order. No child elements are added beyond the base class's. parseResponseXml
 * hands the reply text to GetMerchantPackageListResponse together with this request.
 */
package com.zenvevia.amp.lib.tickets;

import java.util.ArrayList;
import java.util.List;

public class GetMerchantPackageListRequest extends AccessoRequest {
	
	private static final String XML_ATTRIBUTE_KEYWORDS = "keyword";
	private static final String XML_ATTRIBUTE_PROMO_CODES = "promo_codes";
	private static final String XML_ATTRIBUTE_REFERRING_URL = "referring_url";
	private static final String XML_ATTRIBUTE_PROMOS_ONLY = "promos_only";
	private static final String XML_ATTRIBUTE_CHOOSE_RANDOM_PACKAGE = "choose_random_package";
	private static final String XML_ATTRIBUTE_INCLUDE_MERCHANT_TREE = "include_merchant_tree";
	private static final String XML_ATTRIBUTE_SHOW_DETAILS = "show_details";
	
	/**
	 * Both lists start empty and only grow. Nothing removes, de-duplicates or validates entries,
	 * and insertion order is the order passed to commaSepList.
	 */
	private final List<String> keywords = new ArrayList<String>();
	private final List<String> promoCodes = new ArrayList<String>();
	private String referringUrl;
	/**
	 * The four flags default to false and are always written, so an untouched request still sends
	 * all four attributes, each converted through toYN.
	 */
	private boolean promosOnly;
	private boolean chooseRandomPackage;
	private boolean includeMerchantTree;
	private boolean showDetails;

	public GetMerchantPackageListRequest() {
		super("GetMerchantPackageList");
	}
	
	@Override
	public void addXmlAttributes(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// Base attributes go first, then the merchant id, then this class's own attributes in the
		// order below.
		super.addXmlAttributes(xml);
		addMerchantIdAttribute(xml);
		xml.addXmlAttribute(XML_ATTRIBUTE_KEYWORDS, xml.commaSepList(keywords)); // Keyword should be a comma delimited list
		xml.addXmlAttribute(XML_ATTRIBUTE_PROMO_CODES, xml.commaSepList(promoCodes)); // List of promo codes should be a comma delimited list, too
		// referringUrl is passed even when it was never set, so it may be null here; how a null is
		// written is up to addXmlAttribute.
		xml.addXmlAttribute(XML_ATTRIBUTE_REFERRING_URL, referringUrl);
		xml.addXmlAttribute(XML_ATTRIBUTE_PROMOS_ONLY, xml.toYN(promosOnly));
		xml.addXmlAttribute(XML_ATTRIBUTE_CHOOSE_RANDOM_PACKAGE, xml.toYN(chooseRandomPackage));
		xml.addXmlAttribute(XML_ATTRIBUTE_INCLUDE_MERCHANT_TREE, xml.toYN(includeMerchantTree));
		xml.addXmlAttribute(XML_ATTRIBUTE_SHOW_DETAILS, xml.toYN(showDetails));
	}

	@Override
	public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
		// Only the base class's children are written; every filter for this call travels as an
		// attribute.
		super.addXmlChildren(xml);
	}

	@Override
	public GetMerchantPackageListResponse parseResponseXml(String responseXML) throws AmpTicketsResponseException {
		return GetMerchantPackageListResponse.newInstance(responseXML, this);
	}

	/**
	 * Returns the live list, so changes made through it are seen by the next addXmlAttributes
	 * call.
	 */
	public List<String> getKeywords() {
		return keywords;
	}

	/**
	 * Do not use ',' in the keyword this is a delimited list
	 */
	public void addKeyword(String keyword) {
		// Entries are appended as given, including empty strings or null.
		this.keywords.add(keyword);
	}

	public List<String> getPromoCodes() {
		// Returns the live list; promo codes follow the same append-only rules as keywords.
		return promoCodes;
	}

	public void addPromoCode(String promoCode) {
		this.promoCodes.add(promoCode);
	}
	
	public String getReferringUrl() {
		return referringUrl;
	}

	public void setReferringUrl(String referringUrl) {
		this.referringUrl = referringUrl;
	}

	public boolean isPromosOnly() {
		return promosOnly;
	}

	public void setPromosOnly(boolean promosOnly) {
		this.promosOnly = promosOnly;
	}

	public boolean isChooseRandomPackage() {
		return chooseRandomPackage;
	}

	public void setChooseRandomPackage(boolean chooseRandomPackage) {
		this.chooseRandomPackage = chooseRandomPackage;
	}

	public boolean isIncludeMerchantTree() {
		return includeMerchantTree;
	}

	public void setIncludeMerchantTree(boolean includeMerchantTree) {
		this.includeMerchantTree = includeMerchantTree;
	}

	public boolean isShowDetails() {
		return showDetails;
	}

	public void setShowDetails(boolean showDetails) {
		this.showDetails = showDetails;
	}
}
