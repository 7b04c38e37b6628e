/*
 * Builds the GetMerchantKeywords request from the base attributes, the merchant ID and a version
 * attribute, adds no children of its own, and passes the reply XML to GetMerchantKeywordsResponse.
 */
package com.zenvevia.amp.lib.tickets;

public class GetMerchantKeywordsRequest
	extends AccessoRequest {

	private static final String XML_ATTRIBUTE_VERSION = "version";

	/**
	 * Sent as the text "2" through Integer.toString in addXmlAttributes.
	 */
	private static final int VERSION = 2;

	public GetMerchantKeywordsRequest() {
		super( "GetMerchantKeywords" );
	}

	@Override
	public void addXmlAttributes( final AmpXmlSerializer xmlSerializer )
			throws AmpTicketsXmlSerializationException {
		super.addXmlAttributes(xmlSerializer);
		addMerchantIdAttribute( xmlSerializer );
		xmlSerializer.addXmlAttribute( XML_ATTRIBUTE_VERSION, Integer.toString( VERSION ) );
	}

	@Override
	public void addXmlChildren( final AmpXmlSerializer xmlSerializer )
			throws AmpTicketsXmlSerializationException {
		super.addXmlChildren(xmlSerializer);
	}

	@Override
	public GetMerchantKeywordsResponse parseResponseXml( final String responseXml )
			throws AmpTicketsResponseException {
		return GetMerchantKeywordsResponse.newInstance( responseXml, this );
	}
}
