/* Stand-in for the in-app billing helper's inventory: the SKU owned, if any. */
package com.veltano.funnyfart;

public class Inventory {
	private final String ownedSku;

	Inventory(String ownedSku) {
		this.ownedSku = ownedSku;
	}

	public boolean hasPurchase(String sku) {
		return sku.equals(ownedSku);
	}
}
