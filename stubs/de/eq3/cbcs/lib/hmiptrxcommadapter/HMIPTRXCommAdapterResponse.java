package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Replacement for the maker's response type, which is not to be had: one response, with the
 * transaction id of its request and its data typed by the command it answers.
 */
public class HMIPTRXCommAdapterResponse {

	private final int transactionId;
	private final boolean commandSuccess;
	private final Object responsedata;

	public HMIPTRXCommAdapterResponse(final int transactionId, final boolean commandSuccess, final Object responsedata) {
		this.transactionId = transactionId;
		this.commandSuccess = commandSuccess;
		this.responsedata = responsedata;
	}

	public int getTransactionId() {
		return transactionId;
	}

	public boolean isCommandSuccess() {
		return commandSuccess;
	}

	public Object getResponsedata() {
		return responsedata;
	}
}
