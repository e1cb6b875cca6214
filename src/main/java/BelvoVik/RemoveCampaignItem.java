/*
 * Removes one item from a campaign by posting a SOAP Execute request and turning the XML response
 * into a success output. execute reads the campaign and entity ids from the propertyname and
 * propertyvalue inputs and passes them to sendRequest, which fills the template and posts it.
 * Parsing calls back into onElement. onElement uses the context saved by execute and the
 * executeResponseSeen flag to set success to true and push a result, or to set it to false when a
 * failure element comes before any execute response.
 */
package BelvoVik;

public class RemoveCampaignItem extends CrmSoapOperation implements RequestSink {
    /**
     * Kept from execute because onElement receives no context of its own.
     */
    private CrmContext context;
    /**
     * Set once an execute response has been seen, so a later match on the failure path cannot turn
     * success back to false.
     */
    private boolean executeResponseSeen = false;

    /**
     * %1$s takes the escaped campaign id and %2$s takes the escaped entity id. The template closes
     * the envelope whose opening envelopeStart supplies.
     */
    private static String soapTemplate = "\n  <soap:Body>\n" +
            "      <Execute xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\">\n" +
            "         <Request xsi:type=\"RemoveItemCampaignRequest\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" +
            "            <CampaignId>%1$s</CampaignId>\n" +
            "            <EntityId>%2$s</EntityId>\n" +
            "         </Request>\n" +
            "      </Execute>\n" +
            "   </soap:Body>\n" +
            "</soap:Envelope>";

    /**
     * Returns descriptor markup listing the accepted inputs, including the shared common inputs
     * and the proxy and firewall settings.
     */
    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                    desc='Remove campaignitem in list.'>");
        sb.append(commonInputs);
        sb.append("<input name='campaignid'         desc='campaignid' />");
        sb.append("<input name='entityid'       desc='entityid' />");
        sb.append("<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout.' default='60' />");
        sb.append("<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' /><input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' /><input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' /><input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' /><input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' /><input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC, DIGEST, PROPRIETARY, NONE, NTLM' def='BASIC' /><input name='proxy_authtoken'   desc='The proxy authentication token.' /><input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>");
        sb.append("<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' /><input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' /><input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' /><input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' /><input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>");
        sb.append("<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>");
        sb.append("");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    public void execute(CrmContext context) throws OperationException {
        this.context = context;
        prepare(context);

        String campaignId = "";
        String entityId = "";
        // propertyname and propertyvalue are parallel indexed inputs. Names match
        // case-insensitively, and when a name repeats, the last value wins.
        int len = context.countInput("propertyname");
        for (int n = 0; n < len; n++) {
            if (context.getInput("propertyname", n).toLowerCase().equals("campaignid_id")) {
                campaignId = context.getInput("propertyvalue", n);
            } else if (context.getInput("propertyname", n).toLowerCase().equals("entityid")){
                entityId = context.getInput("propertyvalue", n);
            }
        }

        // Both ids must be non-empty before anything is sent.
        if (StringUtils.isNullOrEmpty(campaignId)) {
            throw ExceptionFactory.create("RemoveCampaignItemException", "The CampaignId_Id is null or empty.", new Object[0]);
        }
        if (StringUtils.isNullOrEmpty(entityId)) {
            throw ExceptionFactory.create("RemoveCampaignItemException", "The EntityId is null or empty.", new Object[0]);
        }

        sendRequest(context, campaignId, entityId, "");
    }

    protected void sendRequest(CrmContext context, String campaignId, String entityId, String parentId) throws OperationException {
        // The body is appended to the envelope start built from the header input and posted to
        // serviceUrl. parseResponse then runs the parsing that reaches onElement.
        String action = soapAction(actionNamespace, "Execute");
        String body = String.format(soapTemplate, escapeXml(campaignId), escapeXml(entityId));
        String response = this.postRequest(this.serviceUrl, null, action, this.envelopeStart(context.getInput(CrmConstants.HEADER_INPUT)) + body);
        this.parseResponse(response);
    }

    // Escapes XML special characters in values placed into the SOAP body.
    private static String escapeXml(String value) {
        // Replaces the five XML special characters with entities so that an id's text stays
        // character data: "a<b&c" becomes "a&lt;b&amp;c". A null value is returned as null.
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int n = 0; n < value.length(); n++) {
            char ch = value.charAt(n);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public void parseOutput(String wsdlurl, String uri, String headers, boolean isGet) {
        // Reports the current element to onElement before the parent class continues. Any
        // exception becomes a parse error message, but only if no earlier message was recorded.
        try {
            onElement(this.elementPath.toString(), this.elementName, this.elementText.toString());
            super.parseOutput(wsdlurl, uri, headers, isGet);
        } catch (Exception ex) {
            if (StringUtils.isNullOrEmpty(this.parseError)) {
                this.parseError = StringUtils.format("The XML could not be parsed: {0}", new String[]{StringUtils.errorMessage(ex)});
            }
        }
    }

    protected void onElement(String abpath, String name, String value) throws OperationException {
        // The path is lower-cased before the comparison, and each execute response element sets
        // success and pushes one result.
        if (abpath.toLowerCase().equals("/envelope/body/executeresponse")) {
            executeResponseSeen = true;
            context.setOutput("success", "true");
            context.push();
        } else {
            // A failure-path match only sets success to false; it pushes nothing.
            if ((abpath.toLowerCase().equals(CrmConstants.FAILURE_PATH) && !executeResponseSeen)) {
                context.setOutput("success", "false");
            }
        }
    }
}
