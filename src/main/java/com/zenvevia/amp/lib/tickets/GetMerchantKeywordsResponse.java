/*
 * Parses the merchant keyword reply into a flat list of strings. parseResponse scans the document
 * for a KEYWORDS container, and parseKeywords walks its K children. parseKeyword records each
 * child's name attribute before consuming the element. Other tags at either level are logged and
 * skipped.
 */
package com.zenvevia.amp.lib.tickets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMerchantKeywordsResponse
	extends AccessoResponse {

	static final String XML_TAG_KEYWORDS = "KEYWORDS";
	static final String XML_TAG_KEYWORD = "K";
	static final String XML_ATTRIBUTE_KEYWORD_NAME = "name";

	private static final String LOG_TAG = GetMerchantKeywordsResponse.class.getName();

	//***********************************
	//		XML Parsing Data
	//***********************************
	private final List<String> keywords = new ArrayList<String>();

	//***********************************
	//		Methods
	//***********************************
	/**
	 * @return the keywords
	 */
	public final List<String> getKeywords() {
		return keywords;
	}

	/**
	 * Any exception is rethrown as AmpTicketsResponseException carrying the cause and its message.
	 */
	static final GetMerchantKeywordsResponse newInstance( final String responseXml, final GetMerchantKeywordsRequest request )
		throws AmpTicketsResponseException {
		try {
			final XmlPullParser responseParser = createResponseXmlPullParser( responseXml );
			final GetMerchantKeywordsResponse instance = new GetMerchantKeywordsResponse( request );
			instance.parseResponse( responseParser );
			return instance;
		} catch( final Exception e ) {
			throw new AmpTicketsResponseException( String.format( "Error parsing response XML: %s", e.getMessage() ), e );
		}
	}

	private GetMerchantKeywordsResponse( final GetMerchantKeywordsRequest request ) {
		super( request );
	}

	@Override
	protected void parseResponse( final XmlPullParser parser ) throws XmlPullParserException, IOException {
		super.parseResponse( parser );

		for( int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				if( parser.getName().equalsIgnoreCase( XML_TAG_KEYWORDS ) ) {
					parseKeywords( parser );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	private void parseKeywords( final XmlPullParser parser ) throws XmlPullParserException, IOException {
		// Ends at the first END_TAG. That is the KEYWORDS end tag only because each child is
		// consumed through its own end tag, either by parseKeyword or by the skip branch.
		for( int eventType = parser.next(); eventType != XmlPullParser.END_TAG; eventType = parser.next() ) {
			switch( eventType ) {
			case XmlPullParser.START_TAG:
				if( parser.getName().equalsIgnoreCase( XML_TAG_KEYWORD ) ) {
					parseKeyword( parser );
				}
				else {
					AccessoTicketServices.logWarning( LOG_TAG,
							String.format( "Unexpected tag '%s' encountered while parsing XML response; ignoring this tag",
									parser.getName() ) );
					advanceParserToNextEndTag( parser );
				}
				break;
			}
		}
	}

	private void parseKeyword( final XmlPullParser parser ) throws XmlPullParserException, IOException {
		final String name = parser.getAttributeValue( null, XML_ATTRIBUTE_KEYWORD_NAME );
		// A K element without a name attribute adds nothing, so the list never holds null. For
		// example, three K rows where the second lacks name give a two-element list.
		if( name != null ) {
			keywords.add( name );
		}
		advanceParserToNextEndTag( parser );
	}
}
