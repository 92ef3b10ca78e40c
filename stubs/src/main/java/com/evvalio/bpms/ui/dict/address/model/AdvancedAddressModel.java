// Stand-in for the platform: the settings of an address picker.
package com.evvalio.bpms.ui.dict.address.model;

public class AdvancedAddressModel {
}
