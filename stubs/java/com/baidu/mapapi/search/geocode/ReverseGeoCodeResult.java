// Stand-in for the Baidu search SDK's ReverseGeoCodeResult: the address of a position.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Holds only the address and its parts, unlike the SDK's result, which also gives getLocation and
 * getPoiList.
 */
public class ReverseGeoCodeResult extends SearchResult {

	private final String mAddress;

	private final AddressComponent mAddressDetail;

	ReverseGeoCodeResult(String address, AddressComponent addressDetail) {
		mAddress = address;
		mAddressDetail = addressDetail;
	}

	public String getAddress() {
		return mAddress;
	}

	public AddressComponent getAddressDetail() {
		return mAddressDetail;
	}

	/**
	 * The parts of the address.
	 */
	public static class AddressComponent {

		public final String province;

		public final String city;

		public final String district;

		public final String street;

		AddressComponent(String province, String city, String district, String street) {
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
		}
	}
}
