/*
 * Builds the GetMerchantDetails request from the base attributes plus the merchant ID, adds no
 * children of its own, and routes the reply XML together with this request to
 * GetMerchantDetailsResponse.
 */
package com.zenvevia.amp.lib.tickets;

public class GetMerchantDetailsRequest
	extends AccessoRequest {
	public GetMerchantDetailsRequest() {
		super( "GetMerchantDetails" );
	}

	@Override
	public void addXmlAttributes(final AmpXmlSerializer xmlSerializer) throws AmpTicketsXmlSerializationException {
		super.addXmlAttributes(xmlSerializer);
		addMerchantIdAttribute( xmlSerializer );
	}

	@Override
	public void addXmlChildren( final AmpXmlSerializer xmlSerializer )
			throws AmpTicketsXmlSerializationException {
		super.addXmlChildren(xmlSerializer);
	}

	@Override
	public GetMerchantDetailsResponse parseResponseXml( final String responseXml )
			throws AmpTicketsResponseException {
		return GetMerchantDetailsResponse.newInstance( responseXml, this );
	}
}
