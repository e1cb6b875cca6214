package BelvoVik;

import java.time.Instant;

/**
 * Hands out the requests of one deployment type and tells whether cached sign-in data is still
 * good.
 */
public class SessionValidator {
	protected final String deploymentType;

	public SessionValidator(String deploymentType) {
		this.deploymentType = deploymentType;
	}

	public static SessionValidator create(String deploymentType) {
		return new SessionValidator(deploymentType);
	}

	public static SessionValidator forDeployment(String deploymentType) {
		return create(deploymentType);
	}

	/**
	 * True while "_expiredtime" lies ahead; offsetSeconds (may be empty) moves the server's
	 * expiry to this machine's clock.
	 */
	public boolean isValid(PropertyBag security, String offsetSeconds) {
		String expires = security.get("_expiredtime");
		if (StringUtils.isNullOrEmpty(expires))
			return false;
		return Instant.now().isBefore(Instant.parse(expires).plusSeconds(StringUtils.toInt(offsetSeconds, 0)));
	}

	/** The sign-in exchange. */
	public RequestSink signInRequest() {
		return new SignInRequest();
	}

	/** The organization's pricing precision. */
	public RequestSink precisionRequest() {
		return new PrecisionRequest();
	}

	/** The attribute metadata of the table in "entityset". */
	public RequestSink build() {
		return new RetrieveEntityRequest();
	}

	public RequestSink buildFetchXml() {
		return new FetchRequest();
	}

	public RequestSink buildQueryExpression() {
		return new QueryExpressionRequest();
	}

	/** Create, update and delete of one record. */
	public RequestSink insertRequest() {
		return new RecordRequest("Create");
	}

	public RequestSink updateRequest() {
		return new RecordRequest("Update");
	}

	public RequestSink getDeleteSink() {
		return new RecordRequest("Delete");
	}

	/** The generic execute request (associate, disassociate ...). */
	public RequestSink getEndpoint() {
		return new ExecuteRequest();
	}

	public RequestSink getDisassociateSink() {
		return getEndpoint();
	}

	public RequestSink listMemberRequest() {
		return new MemberRequest("AddMemberListRequest", "listid", "ListId");
	}

	public RequestSink getListMemberSink() {
		return new MemberRequest("RemoveMemberListRequest", "listid", "ListId");
	}

	public RequestSink campaignItemRequest() {
		return new MemberRequest("AddItemCampaignRequest", "campaignid", "CampaignId");
	}

	/** Removes a campaign item; CRM 4.0 has its own request for it. */
	public RequestSink getCampaignItemSink() {
		return deploymentType.startsWith("CRM4.0") ? new RemoveCampaignItem() : new MemberRequest("RemoveItemCampaignRequest", "campaignid", "CampaignId");
	}

	/** The execute-multiple requests of the bulk operations. */
	public RequestSink bulkInsertRequest() {
		return new BulkRequest("Create");
	}

	public RequestSink bulkUpdateRequest() {
		return new BulkRequest("Update");
	}

	public RequestSink upsertRequest() {
		return new BulkRequest("Upsert");
	}

	public RequestSink getBulkSink() {
		return new BulkRequest("Delete");
	}
}
