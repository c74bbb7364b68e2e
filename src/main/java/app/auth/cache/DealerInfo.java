/*
 * Builds a dealer record from an XML user-info reply, reading the first occurrence of each tag
 * whose name comes from string resources. Every tag is read in its own try block, so a missing tag
 * or a bad number leaves that field at its default and does not stop the later reads. The token
 * count is kept twice: once as parsed, and once as a running total that addTokens changes.
 */
package app.auth.cache;

import android.content.Context;

import app.karaoke.data.XmlDocument;

import kr.welvilin.kyauth.R;

public class DealerInfo {
	public String    dealerIdx		= null;
	public String    dealerId		= null;
	public String    dealerName		= null;
	public String    dealerPhoneNo	= null;
	public int       tokenCount		= 0;
	public int    	 authNo			= 0;
	public int    	 initialTokenCount = 0;
	
	/**
	 * Leaves every field at its declared default: null strings and zero counts.
	 */
	public DealerInfo()
	{
		;
	}

	public DealerInfo(XmlDocument xmlDoc, Context context) {
		try {
			dealerIdx = xmlDoc.getTagValue(context.getString(R.string.user_info_dealer_idx), 0);
		} catch (Exception e) {
			;
		}
		
		try {
			dealerId = xmlDoc.getTagValue(context.getString(R.string.user_info_dealer_id), 0);
		} catch (Exception e) {
			;
		}
		
		try {
			dealerName = xmlDoc.getTagValue(context.getString(R.string.user_info_dealer_name), 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_email);
			String value = xmlDoc.getTagValue(tag, 0);
		} catch (Exception e) {
			;
		}
		
		try {
			dealerPhoneNo = xmlDoc.getTagValue(context.getString(R.string.user_info_dealer_phone_no), 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_addr);
			String value = xmlDoc.getTagValue(tag, 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_reg_date);
			String value = xmlDoc.getTagValue(tag, 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_mailing_flag);
			String value = xmlDoc.getTagValue(tag, 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_status_flag);
			String value = xmlDoc.getTagValue(tag, 0);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_token_cnt);
			String value = xmlDoc.getTagValue(tag, 0);
			// If the tag is absent or not a number, the exception is swallowed and tokenCount
			// stays 0.
			tokenCount = Integer.parseInt(value);
		} catch (Exception e) {
			;
		}
		
		try {
			String tag = context.getString(R.string.user_info_dealer_auth_no);
			String value = xmlDoc.getTagValue(tag, 0);
			authNo = Integer.parseInt(value);
		} catch (Exception e) {
			;
		}
		
		// Taken after all parsing, so it records the server's count, or 0 when that could not be
		// read.
		initialTokenCount = tokenCount;
	}

	/**
	 * Changes only tokenCount; with 5 parsed, addTokens(3) returns 8 while initialTokenCount stays
	 * 5.
	 */
	public int addTokens(int count) {
		tokenCount += count;
		return tokenCount;
	}
}
