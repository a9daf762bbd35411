package de.eq3.cbcs.lib.hmiptrxcommadapter;

/**
 * Replacement for the maker's response listener, which is not to be had: told of each response
 * from the coprocessor.
 */
public interface IResponseListener {

	void responseReceived(HMIPTRXCommAdapterResponse response);
}
