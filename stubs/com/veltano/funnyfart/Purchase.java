/* Stand-in for the in-app billing helper's purchase record. */
package com.veltano.funnyfart;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
