package com.zenvevia.amp.lib.tickets;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

/**
 * This class represents a web service request to Accesso.
 */
public abstract class AccessoRequest implements AmpXmlSerializable {

    private static final String LOG_TAG = AccessoRequest.class.getSimpleName();

    // machine_id and user_id are system defined. Using default for both
    private static final int USER_ID = 1;
    private static final int ANDROID_MACHINE_ID = 1003;

    private static final String MERCHANT_ID_DB_KEY = "AccessoMerchantID";
    // XML constants.
    private static final String XML_TAG_SERVICE = "SERVICE";

    private static final String XML_ATTRIBUTE_REQUEST_TYPE = "request_type";
    private static final String XML_ATTRIBUTE_SOFTWARE = "software";
    private static final String XML_ATTRIBUTE_MERCHANT_ID = "merchant_id";
    private static final String XML_PROP_USER_ID = "user_id";
    private static final String XML_PROP_MACHINE_ID = "machine_id";
    private static final String XML_ATTRIBUTE_MD5 = "md5";

    // MD5 constants.
    private static final String MD5_KEY = "MD5_KEY_PLACEHOLDER";

    // The merchant ID for this device.
    private static int merchantID = -1;

    // The request type sent in the SERVICE tag.
    private final String requestType;

    public AccessoRequest(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestType() {
        return requestType;
    }
    /**
     * A {@code AccessoRequest} object is responsible for providing the
     * body of an Accesso web service request as an XML string.
     *
     * Construct this request XML document, adding an MD5 value if required.
     */
	String generateWebServiceRequestBody() throws AmpTicketsXmlSerializationException {

        AmpXmlSerializer serializer = new AmpXmlSerializer();

        addYourself(serializer);

        String requestBody = serializer.toXmlString();

        if (requiresMD5()) {
            requestBody = addMD5ToRequest(requestBody);
        }

        return requestBody;
    }

    /**
     * Returns a value indicating whether this request type requires an MD5 value to
     * be calculated and included in the request XML body. By default, this is {@code false}.
     */
    protected boolean requiresMD5() {
        return false;
    }

    @Override
    public void addYourself(AmpXmlSerializer serializer) throws AmpTicketsXmlSerializationException {
        serializer.addEntry(this, XML_TAG_SERVICE);
    }

    @Override
    public void addXmlAttributes(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
        xml.addXmlAttribute(XML_ATTRIBUTE_REQUEST_TYPE, requestType);
    }

    @Override
    public void addXmlChildren(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
        // Default implementation does nothing.
    }

    protected void addMerchantIdAttribute(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
        xml.addXmlAttribute(XML_ATTRIBUTE_MERCHANT_ID, Integer.toString(lookupMerchantId()));
    }

    private int lookupMerchantId() throws AmpTicketsXmlSerializationException {

        if (merchantID == -1) {

            DatabaseService db = Factory.getMainDatabase();

            String merchantIDString = null;
            try {

                db.lock();

                // Get the merchant_id from the database
                merchantIDString = db.getAppDomainSetting(MERCHANT_ID_DB_KEY);

            } finally {
                db.unlock();
            }

            if (merchantIDString == null) {
                AccessoTicketServices.logError(LOG_TAG, "There is no Merchant ID defined in the AMP database");
                throw new AmpTicketsXmlSerializationException("There is no Merchant ID defined in the AMP database");
            }

            merchantID = Integer.parseInt(merchantIDString);
        }

        return merchantID;
    }

    protected void addUserIdAttribute(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
        xml.addXmlAttribute(XML_PROP_USER_ID, Integer.toString(lookupUserId()));
    }

    /**
     * User id is system defined. Using default value of 1.
     * @return 1.
     */
    private int lookupUserId() {
        return USER_ID;
    }

    protected void addMachineIdAttribute(AmpXmlSerializer xml) throws AmpTicketsXmlSerializationException {
        xml.addXmlAttribute(XML_PROP_MACHINE_ID, Integer.toString(lookupMachineId()));
    }

    /**
     * Machine id is system defined. Using default value.
     * @return ANDROID_MACHINE_ID - the default value for android devices
     */
    private int lookupMachineId() {
        return ANDROID_MACHINE_ID;
    }

    private static String addMD5ToRequest(String input) throws AmpTicketsXmlSerializationException {

        // The first step is to extract the concatenated quoted attribute values
        String parms = extractParmsStringForMD5(input);

        // Append the key value and calculate the MD5
        String md5 = getMD5(parms + MD5_KEY);

        // Add the md5 value to the request string
        String md5ServiceAndAttribute = String.format("<%s %s=\"%s\"", XML_TAG_SERVICE, XML_ATTRIBUTE_MD5, md5);

        return input.replace("<" + XML_TAG_SERVICE, md5ServiceAndAttribute);
    }

    private static String extractParmsStringForMD5(String input) {

        StringTokenizer tokens = new StringTokenizer(input, "\"", true);

        StringBuilder builder = new StringBuilder();

        // Iterate through all tokens
        while (tokens.hasMoreTokens()) {

            // the text outside the quotes is discarded
            tokens.nextToken();

            // Check that there is another token
            if (tokens.hasMoreTokens()) {

                // the next token is the opening quote, which is discarded,
                // and the value is the token after it
                tokens.nextToken();
                String nextString = tokens.nextToken();
                if (!nextString.equals("\"")) {
                    builder.append(nextString);

                    // a non-empty value still has its closing quote that should be discarded
                    tokens.nextToken();
                }

            }
        }

        return builder.toString();
    }

    /**
     * Utility method to calculate the MD5 hash code of a string value.
     * @param input - the string for which the MD5 calculation is to be made
     * @return - the hash code in hexadecimal
     */
    private static String getMD5(String input) throws AmpTicketsXmlSerializationException {

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] messageDigest = md.digest(input.getBytes());

            BigInteger number = new BigInteger(1,messageDigest);
            String hashtext = number.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            while (hashtext.length() < 32) {
                hashtext = "0" + hashtext;
            }

            return hashtext;

        } catch (NoSuchAlgorithmException e) {
            AccessoTicketServices.logError(LOG_TAG, "Error calculating MD5 value", e);
            throw new AmpTicketsXmlSerializationException("Error calculating MD5 value", e);
        }
    }

    /**
     * Sets the cached merchant ID; available only within this package.
     */
    static void setMerchantId(int merchantId) {
        merchantID = merchantId;
    }

    /**
     * Abstract method that should be implemented by concrete subclasses to provide
     * the XML handling of their particular response.
     */
	abstract AccessoResponse parseResponseXml(String responseXml) throws AmpTicketsResponseException;
}
