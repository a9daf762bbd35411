package de.eq3.cbcs.tools.copro.update.hmip;

/**
 * What the coprocessor runs, as its last identify string told.
 */
public enum TRXAdapterState {
	unknown, bootloader, application
}
