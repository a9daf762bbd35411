package de.eq3.cbcs.lib.communicationadapter;

/**
 * Replacement for the maker's identify listener, which is not to be had: told of each identify
 * frame the coprocessor sends on its own.
 */
public interface IIdentifyEventListener {

	void IdentifyReceived(Object sender, String identifyString);
}
