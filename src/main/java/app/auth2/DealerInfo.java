package app.auth2;

import android.content.Context;

import app.karaoke.data.XmlDocument;
import kr.welvilin.kyauth.R;

/**
 * Dealer fields are filled from an XmlDocument. Each tag is read in its own try, so a missing or
 * malformed tag leaves only that field at its default (null or 0) and the rest still load.
 */
public class DealerInfo {
	public String dealerIdx = null;// 총판 인덱스
	public String dealerId = null;// 아이디
	public String dealerName = null;// 업체명
	public int dealerTokenCount = 0;// 원격 총판 토큰 수
	/**
	 * The Context is only used to resolve the tag names from string resources.
	 */
	public DealerInfo(XmlDocument xml, Context context) {	
		try {
			dealerIdx = xml.getTagValue(context.getString(R.string.auth_dealer_idx), 0);
		} catch(Exception e) {
			// do nothing
		}
		try {
			dealerId = xml.getTagValue(context.getString(R.string.auth_dealer_id), 0);
		} catch (Exception e) {
			// do nothing
		}		

		try {
			dealerName = xml.getTagValue(context.getString(R.string.auth_dealer_name), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		// the following tags are read but their values are not kept
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_email), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_phone_no), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_addr), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_reg_date), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_mailing_flag), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			xml.getTagValue(context.getString(R.string.auth_dealer_status_flag), 0);
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			// The count stays 0 when the tag is absent or is not a whole number, e.g. "" or "3.5".
			dealerTokenCount = Integer.parseInt(xml.getTagValue(context.getString(R.string.auth_dealer_token_cnt), 0));
		} catch (Exception e) {
			// do nothing
		}
		
		try {
			Integer.parseInt(xml.getTagValue(context.getString(R.string.auth_dealer_auth_no), 0));
		} catch (Exception e) {
			// do nothing
		}
	}
}
