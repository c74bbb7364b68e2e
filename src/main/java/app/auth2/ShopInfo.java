/*
 * Holds a shop's id, name, address and phone. The no-argument constructor sets every field to an
 * empty string, while the four-argument one stores its arguments as given, nulls included.
 */
package app.auth2;

public class ShopInfo {
	public String shopId;
	public String shopName;
	public String address;
	public String phone;
	
	public ShopInfo() {
		shopId   = "";
		shopName = "";
		address  = "";
		phone    = "";
	}

	public ShopInfo(String _shopId, String _shopName,
			String _address, String _phone) {
		this.shopId = _shopId;
		this.shopName = _shopName;
		this.address = _address;
		this.phone = _phone;
	}
}
