/*
 * Turns a phone number string into a CallInfo holding a contact name, region code, location circle
 * and carrier. lookupNumber is the entry point: it reads a matching contact name, then parses the
 * number with libphonenumber and branches on the region code. Many countries get a per-country
 * fill method that looks up an area code or digit prefix in the CallTracerDatabase singleton. Most
 * branches then fill any empty or "unknown" field from the library's offline geocoder and carrier
 * mapper. Every fill method writes into the CallInfo it is given and returns that same object, so
 * callers keep one instance throughout.
 */
package com.dravilix.calltalk.location;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberToCarrierMapper;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import com.dravilix.calltalk.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Stateless holder of static lookup helpers; the only shared state is the database singleton and
 * the library singletons fetched on each call.
 */
public class PhoneLocator {

	/**
	 * The area code comes from lookupNumber, either the bracketed part or the first token with
	 * leading zeros removed; results arrive through info, which callers inspect afterwards.
	 */
	public static CallInfo fillAustralia(String areaCode, CallInfo info, Context context){

		CallTracerDatabase.getInstance(context).getAustraliaDetail(areaCode,info);
		return info;

	}

	/**
	 * The area code is the text between the brackets of the formatted number.
	 */
	public static CallInfo fillBrazil(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getBrazilDetail(areaCode, info);
		return info;
	}

	/**
	 * Expects the raw number with a "+880" prefix and tries the longest prefix first, shortening
	 * until the table yields a tel circle.
	 */
	public static CallInfo fillBangladesh(String areaCode, CallInfo info, Context context){

		// Throws StringIndexOutOfBoundsException on input shorter than four characters; the
		// callers wrap this method in a try block.
		String countryCodeString = areaCode.substring(0, 4) ;

		if (null != countryCodeString && countryCodeString.equals("+880")){
			// For "+880212345678" the tries are "2123", "212", "21" and then "2", stopping at the
			// first that sets the tel circle.
			String startingDigit = areaCode.substring(4, 8);
			CallTracerDatabase.getInstance(context).getBangladeshDetail(startingDigit, info);
			// A null tel circle is the signal that the previous prefix found no row.
			if (info.getTelCircle() == null) {
				startingDigit = areaCode.substring(4, 7);
				CallTracerDatabase.getInstance(context).getBangladeshDetail(startingDigit, info);

				if (info.getTelCircle() == null) {
					startingDigit = areaCode.substring(4, 6);
					CallTracerDatabase.getInstance(context).getBangladeshDetail(startingDigit, info);

					if (info.getTelCircle() == null) {
						startingDigit = areaCode.substring(4, 5);
						CallTracerDatabase.getInstance(context).getBangladeshDetail(startingDigit, info);
					}
				}
			}
		}
		return info;
	}



	/**
	 * Expects the raw number starting with "+20" and tries two digits after the code, then one, so
	 * "+20223456789" tries "22" and then "2".
	 */
	public static CallInfo fillEgypt(String numberString, CallInfo info, Context context){

		String countryCodeString = numberString.substring(0, 3);

		if (null != countryCodeString && countryCodeString.equals("+20")){
			// Needs at least five characters, otherwise substring throws and the caller's catch
			// takes over.
			String startingDigit = numberString.substring(3, 5);

			CallTracerDatabase.getInstance(context).getEgyptDetail(startingDigit, info);

			if (info.getTelCircle() == null) {
				startingDigit = numberString.substring(3, 4);
				CallTracerDatabase.getInstance(context).getEgyptDetail(startingDigit, info);
			}
		}
		return info;
	}


	/**
	 * Receives the prefix from extractLeadingDigits, not a full number, despite the parameter
	 * name.
	 */
	public static CallInfo fillFrance(String numberString, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getFranceDetail(numberString, info);
		return info;
	}

	/**
	 * Receives the first space-separated token of the formatted number, with any leading zero
	 * kept.
	 */
	public static CallInfo fillGermany(String numberString, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getGermanySeriesDetail(numberString, info);
		return info;
	}

	/**
	 * Reads the raw number string, not the parsed one, so its layout decides which digits are
	 * used.
	 */
	public static CallInfo fillIndia(String numberString,CallInfo info, Context context){


		String countryCodeString = numberString.substring(0, 3);

		if (null != countryCodeString && countryCodeString.equals("+91")){
			// A number longer than 13 characters is taken to have one separator after "+91": "+91
			// 9876543210" gives "9876" via 4..8, while "+919876543210" gives "9876" via 3..7.
			String startingDigit = numberString.length() > 13 ? numberString.substring(4,8): numberString.substring(3, 7);

			CallTracerDatabase.getInstance(context).getIndiaDetail(startingDigit, info);
		}

		return info;

	}

	/**
	 * The area code is the bracketed part from extractBracketed, or an empty string when the
	 * number has no brackets.
	 */
	public static CallInfo fillIndonesia(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getIndonesiaDetail(areaCode, info);
		return info;
	}

	/**
	 * The area code is the first two characters of the formatted number, or empty when the text is
	 * shorter.
	 */
	public static CallInfo fillMalaysia(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getMalaysiaDetail(areaCode, info);
		return info;
	}

	/**
	 * Returns null only when the contacts query yields a null or closed cursor, or for a short
	 * Saudi fixed-line number. Otherwise it returns info with the number set, even when parsing or
	 * a branch throws.
	 */
	public static CallInfo lookupNumber(Context context, String number) {

		CallInfo info = new CallInfo();
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();
		PhoneNumberToCarrierMapper carrierMapper = PhoneNumberToCarrierMapper.getInstance();

		// Without the contacts permission the name step is skipped and only the number data is
		// filled.
		if (PermissionChecker.hasReadContactsPermission(context)) {
			try {
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(number));
				Cursor cursor =context
						.getContentResolver()
						.query(uri,
								new String[] {
										PhoneLookup.DISPLAY_NAME,
										ContactsContract.CommonDataKinds.Phone._ID },
								null, null, null);
				// A null cursor ends the whole lookup with null, before any region data is
				// computed.
				if (cursor != null && !cursor.isClosed()){
					if (cursor.moveToFirst()) {
						// Each row overwrites the name, so the last row with a non-null display
						// name wins.
						do {
							int columnId = cursor
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
							int columnIndex = cursor
									.getColumnIndex(PhoneLookup.DISPLAY_NAME);

							String id = cursor.getString(columnId);
							String name = cursor.getString(columnIndex);
							if (name != null ) {
								info.setTextviewContactName(name);
							}

						} while (cursor.moveToNext());
					}
				} else {
					// Returns before setNumber is reached, so the caller gets no CallInfo at all.
					return null;
				}

				if (cursor != null && !cursor.isClosed())
					cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// "US" is the default region, used only when the number lacks a "+" country code; the
			// region actually chosen is read back from the parsed number.
			Phonenumber.PhoneNumber pn = phoneUtil.parse(number, "US");
			String region = phoneUtil.getRegionCodeForNumber(pn);

			// The region code is kept on info before branching, so it survives even when a later
			// step throws.
			info.setPlaceholder(region);

			if (region.equals("US")) {
				// fill location and circle
				String s = phoneUtil.formatInOriginalFormat(pn, region);
				// For a number the library formats as "(212) 555-0100", substring(1, 4) yields the
				// area code "212".
				info = fillUsCanada(s.substring(1, 4), info, context);

				// The fallback runs only when the database set no tel circle, and it then
				// overwrites the carrier as well.
				if (info.getTelCircle() == null) {
					info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));
				}

			} else if (region.equals("AU")) {


				String s = phoneUtil.formatInOriginalFormat(pn, region);

				// The first space-separated token is taken as the area code.
				ArrayList<String> stringArrayList = splitTokens(s);
				String areaCode = null;

				if (stringArrayList.size() > 0) {
					areaCode = stringArrayList.get(0);
				}

				if (areaCode != null) {
					// Removes leading zeros but keeps a lone "0": "02" becomes "2", while "0"
					// stays "0".
					areaCode = areaCode.replaceFirst("^0+(?!$)", "");
				}

				// A bracketed area code, when present, replaces the token value and keeps its
				// leading zero, so "(02) 9374 4000" gives "02".
				int startBracketIndex = s.indexOf("(");
				int endBracketIndex = s.indexOf(")");

				if (startBracketIndex != -1 && endBracketIndex != -1) {
					areaCode = s.substring(startBracketIndex + 1, endBracketIndex);
				}

				info = fillAustralia(areaCode, info, context);

				// The carrier is replaced only when empty or equal to the localized "unknown"
				// text, and only by a non-empty library result.
				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				// Applies the same rule to the tel circle, using the geocoder description.
				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}


			} else if (region.equals("IN")) {

				// Passes the raw input string, so the "+91" check fails for numbers typed without
				// the country code, and only the geocoder fallback applies.
				info = fillIndia(number, info, context);

				if (info.getTelCircle() == null) {
					info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));
				}

			} else if (region.equals("PK")) {

				// The number type selects the source. Types not listed below, such as VOIP or
				// mobile paging, leave circle and carrier unset.
				PhoneNumberUtil.PhoneNumberType ph = phoneUtil.getNumberType(pn);
				if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
					// landline
					try {
						info = fillPakistan(number, info, context);

					} catch (Exception e) {
						// fall back to the geocoder below
					}

					// On a table miss or an exception only the tel circle falls back; the carrier
					// stays as the table left it.
					if (info.getTelCircle() == null) {
						info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					}

				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					// mobile
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {

					// For numbers that may be either kind, the table is tried first, and on a miss
					// both fields come from the library.
					try {
						info = fillPakistan(number, info, context);

					} catch (Exception e) {
						// fall back to the geocoder below
					}

					if (info.getTelCircle() == null) {
						fillDefaultInfo(geocoder, carrierMapper, info, pn);
					}
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.UNKNOWN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.UAN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.TOLL_FREE)) {
					// These types have no area prefix to look up, so the library data is used
					// directly.
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				}
			}
			else if (region.equals("SA")) {

				// Only fixed-line, unknown and mobile types are handled; other types leave circle
				// and carrier unset.
				PhoneNumberUtil.PhoneNumberType ph = phoneUtil.getNumberType(pn);
				if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE) || ph.equals(PhoneNumberUtil.PhoneNumberType.UNKNOWN)) {
					// landline or unknown type: parse again with the area prefix

					if (number.length() < 4) {
						// This return discards the contact name already found, and the whole
						// lookup yields null.
						return null;
					}

					// Drops the first four characters, for example "+966". From "+966112345678" it
					// keeps "112345678".
					String nu = number.substring(4, number.length());

					if (nu.length() < 10) {
						// A remainder shorter than ten digits gets the prefix and is parsed again.
						// "112345678" becomes "+96601112345678", and the re-parsed number feeds
						// the library calls below.
						nu = "+96601" + nu;
						pn = phoneUtil.parse(nu,
								"SA");
					}

					// Both fields are overwritten with whatever the library returns for the
					// possibly re-parsed number.
					info.setTelCircle( geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));

				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					// mobile
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				}

			} else if (region.equals("CH")) {
				// switzerland

				String s = phoneUtil.formatInOriginalFormat(pn, region);

				// Takes the same first-token approach as Australia, but there is no bracket
				// override here.
				ArrayList<String> stringArrayList = splitTokens(s);
				String areaCode = null;

				if (stringArrayList.size() > 0) {
					areaCode = stringArrayList.get(0);
				}

				if (areaCode != null) {
					// A national format such as "044 123 45 67" gives the token "044", which
					// becomes "44".
					areaCode = areaCode.replaceFirst("^0+(?!$)", "");
				}

				info = fillSwitzerland(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}
				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}

			} else if (region.equals("GB")) {
				// united kingdom

				String s = phoneUtil.formatInOriginalFormat(pn, region);

				// The first token of the national format is the area code, for example "020" from
				// "020 7946 0000".
				ArrayList<String> stringArrayList = splitTokens(s);
				String areaCode = null;

				if (stringArrayList.size() > 0) {
					areaCode = stringArrayList.get(0);
				}

				if (areaCode != null) {
					// After stripping, "020" is passed on as "20".
					areaCode = areaCode.replaceFirst("^0+(?!$)", "");
				}

				info = fillUnitedKingdom(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}
				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}

			} else if (region.equals("TW")) {

				// Taiwan strips zeros at both ends of the first token before the table lookup.
				String s = phoneUtil.formatInOriginalFormat(pn, region);

				ArrayList<String> stringArrayList = splitTokens(s);
				String areaCode = null;

				if (stringArrayList.size() > 0) {
					areaCode = stringArrayList.get(0);
				}

				if (areaCode != null) {
					areaCode = areaCode.replaceFirst("^0+(?!$)", "");
				}

				if (areaCode != null) {
					// Also removes trailing zeros, so "0800" becomes "800" and then "8", and a
					// lone "0" becomes an empty string.
					areaCode = areaCode.replaceAll("0+$", "");
				}

				info = fillTaiwan(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);
				}
			} else if (region.equals("AU")) {

				String s = phoneUtil.formatInOriginalFormat(pn, region);

				ArrayList<String> stringArrayList = splitTokens(s);
				String areaCode = null;

				if (stringArrayList.size() > 0) {
					areaCode = stringArrayList.get(0);
				}

				if (areaCode != null) {
					areaCode = areaCode.replaceFirst("^0+(?!$)", "");
				}

				if (areaCode != null) {
					areaCode = areaCode.replaceAll("0+$", "");
				}

				int startBracketIndex = s.indexOf("(");
				int endBracketIndex = s.indexOf(")");

				if (startBracketIndex != -1 && endBracketIndex != -1) {
					areaCode = s.substring(startBracketIndex + 1, endBracketIndex);
				}

				info = fillAustralia(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}

			} else if (region.equals("BR")) {

				String s = phoneUtil.formatInOriginalFormat(pn, region);
				// The branch assumes a bracketed area code in the formatted text.
				int startBracketIndex = s.indexOf("(");
				int endBracketIndex = s.indexOf(")");

				// Without brackets both indexes are -1 and substring(0, -1) throws. The outer
				// catch then skips the remaining Brazil steps, and info keeps only the region and
				// contact name.
				String areaCode = s.substring(startBracketIndex + 1,
						endBracketIndex);
				info = fillBrazil(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}

			} else if (region.equals("ID")) {

				// The library values are set first so the table lookup can replace them; the
				// checks below then refill anything left empty or "unknown".
				info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
				info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));

				// Falls back to an empty string, which is still passed to the Indonesia lookup.
				String areaCode = extractBracketed(phoneUtil, pn, region);

				info = fillIndonesia(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);
				}
			} else if (region.equals("MY")) {

				info.setTelCircle((geocoder.getDescriptionForNumber(pn, Locale.ENGLISH)));
				info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));


				// Only the first two characters of the formatted number are used, so the code
				// depends on the library's national layout.
				String s = phoneUtil.formatInOriginalFormat(pn, region);

				String areaCode = "";

				try {
					// Text shorter than two characters throws here and leaves the area code empty.
					areaCode = s.substring(0, 2);
				} catch (Exception e) {
					// keep the empty area code
				}

				info = fillMalaysia(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);
				}

			} else if (region.equals("SG")) {

				// Singapore follows the same order as Indonesia: library values first, then the
				// table, then a refill of empty or "unknown" fields.
				info.setTelCircle((geocoder.getDescriptionForNumber(pn, Locale.ENGLISH)));
				info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));


				// The prefix comes from the numeric national number, not the formatted text.
				String areaCode = extractLeadingDigits(phoneUtil, pn, region);

				info = fillSingapore(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);
				}

			} else if (region.equals("FR")) {

				// France follows the same order as Indonesia: library values first, then the
				// table, then a refill of empty or "unknown" fields.
				info.setTelCircle((geocoder.getDescriptionForNumber(pn, Locale.ENGLISH)));
				info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));


				// A national number 612345678 yields "612", and one starting with 1, such as
				// 145678901, yields "1".
				String areaCode = extractLeadingDigits(phoneUtil, pn, region);

				info = fillFrance(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);
				}

			} else if (region.equals("DE")) {

				// Germany follows the same order as Indonesia: library values first, then the
				// table, then a refill of empty or "unknown" fields.
				info.setTelCircle((geocoder.getDescriptionForNumber(pn, Locale.ENGLISH)));
				info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));


				// The token keeps its leading zero, for example "030" from "030 123456".
				String areaCode = extractFirstToken(phoneUtil, pn, region);

				info = fillGermany(areaCode, info, context);

				if (TextUtils.isEmpty(info.getCarrier()) || info.getCarrier().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String carrier = carrierMapper.getNameForNumber(pn, Locale.ENGLISH);
					if (!TextUtils.isEmpty(carrier))
						info.setCarrier(carrier);
				}

				if (TextUtils.isEmpty(info.getTelCircle()) || info.getTelCircle().equalsIgnoreCase(context.getString(R.string.unknown))) {
					String tel_cir = geocoder.getDescriptionForNumber(pn, Locale.ENGLISH);

					if (!TextUtils.isEmpty(tel_cir))
						info.setTelCircle(tel_cir);

				}

			} else if (region.equals("EG")) {

				// Egypt uses the same type dispatch as Pakistan, with fillEgypt doing the table
				// lookup.
				PhoneNumberUtil.PhoneNumberType ph = phoneUtil.getNumberType(pn);
				if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
					// landline
					try {
						info = fillEgypt(number, info, context);
					} catch (Exception e) {
						// fall back to the geocoder below
					}

					if (info.getTelCircle() == null) {
						info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					}
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					// mobile
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {

					try {
						info = fillEgypt(number, info, context);
					} catch (Exception e) {
						// fall back to the geocoder below
					}

					if (info.getTelCircle() == null) {
						fillDefaultInfo(geocoder, carrierMapper, info, pn);
					}
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.UNKNOWN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.UAN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.TOLL_FREE)) {
					fillDefaultInfo(geocoder, carrierMapper, info, pn);

				}


			} else if (region.equals("BD")) {

				// Bangladesh uses the same type dispatch as Pakistan, with fillBangladesh doing
				// the table lookup.
				PhoneNumberUtil.PhoneNumberType ph = phoneUtil.getNumberType(pn);
				if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
					// landline
					try {
						info = fillBangladesh(number, info, context);
					} catch (Exception e) {
						// fall back to the geocoder below
					}

					if (info.getTelCircle() == null) {
						info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					}
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					// mobile
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {

					try {
						info = fillBangladesh(number, info, context);
					} catch (Exception e) {
						// fall back to the geocoder below
					}

					if (info.getTelCircle() == null) {
						fillDefaultInfo(geocoder, carrierMapper, info, pn);
					}
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.UNKNOWN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.UAN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.TOLL_FREE)) {
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				}



			} else if (region.equals("RU")) {

				// Russia reverses the Pakistan pattern: fixed lines use the library directly and
				// mobiles use the table.
				PhoneNumberUtil.PhoneNumberType ph = phoneUtil.getNumberType(pn);
				if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE)) {
					// landline

					info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
					info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));
				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.MOBILE)) {
					// mobile


					try {
						// A mobile number gets only the table result; there is no library fallback
						// on a miss here.
						info = fillRussia(number, info, context);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {

					try {
						info = fillRussia(number, info, context);
					} catch (Exception e) {
						// fall back to the geocoder below
					}


					// Either field missing triggers fillDefaultInfo, which overwrites both fields,
					// including one the table did set.
					if (info.getCarrier() == null || info.getTelCircle() == null) {
						fillDefaultInfo(geocoder, carrierMapper, info, pn);
					}

				} else if (ph.equals(PhoneNumberUtil.PhoneNumberType.UNKNOWN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.UAN)
						|| ph.equals(PhoneNumberUtil.PhoneNumberType.TOLL_FREE)) {
					fillDefaultInfo(geocoder, carrierMapper, info, pn);
				}
			}

			else {
				// Regions without a dedicated branch get circle and carrier straight from the
				// library.
				fillDefaultInfo(geocoder, carrierMapper, info, pn);
			}

		} catch (Exception e) {
			// Parse failures and any branch exception end up here. The method still returns info
			// with whatever was set before the failure.
			e.printStackTrace();
		}

		// The input string is stored as given, not in a normalized form.
		info.setNumber(number);
		return info;
	}

	// Fills circle and carrier from the library's geocoder and carrier data.
	public static CallInfo fillDefaultInfo(PhoneNumberOfflineGeocoder geocoder, PhoneNumberToCarrierMapper carrierMapper, CallInfo info, Phonenumber.PhoneNumber pn){
		// Overwrites both fields unconditionally, with an empty string when the library has no
		// data for the number.
		info.setTelCircle(geocoder.getDescriptionForNumber(pn, Locale.ENGLISH));
		info.setCarrier(carrierMapper.getNameForNumber(pn, Locale.ENGLISH));
		return info;
	}



	/**
	 * The area code is the three digits cut from the bracketed national format.
	 */
	public static CallInfo fillUsCanada(String areaCode,
												CallInfo info, Context context) {

		CallTracerDatabase.getInstance(context).getUsCanadaDetail(areaCode, info);

		return info;
	}

	/**
	 * Splits on single spaces only; runs of spaces produce no empty tokens, and an empty source
	 * gives an empty list.
	 */
	public static ArrayList<String> splitTokens(String source) {
		StringTokenizer st = new StringTokenizer(source, " ");
		ArrayList<String> tokens = new ArrayList<String>();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
		}

		return tokens;
	}

	/**
	 * Expects a "+92" prefix and tries four, three and then two digits after it. For
	 * "+924235551234" the tries are "4235", "423" and "42".
	 */
	public static CallInfo fillPakistan(String numberString, CallInfo info,
										Context context) {


		String countryCodeString = numberString.substring(0, 3);

		if (null != countryCodeString && countryCodeString.equals("+92")){
			// Needs at least seven characters; shorter input throws here, and the caller's catch
			// falls back to the library.
			String startingDigit = numberString.substring(3, 7);

			CallTracerDatabase.getInstance(context).getPakistanDetail(startingDigit, info);

			if (info.getTelCircle() == null) {
				startingDigit = numberString.substring(3, 6);
				CallTracerDatabase.getInstance(context).getPakistanDetail(startingDigit, info);

				if (info.getTelCircle() == null) {
					startingDigit = numberString.substring(3, 5);
					CallTracerDatabase.getInstance(context).getPakistanDetail(startingDigit, info);
				}
			}
		}

		return info;

	}

	/**
	 * Looks up exactly three digits after "+7", so "+79161234567" gives "916". Input without the
	 * "+7" prefix leaves info unchanged.
	 */
	public static CallInfo fillRussia(String numberString, CallInfo info, Context context){

		String countryCodeString = numberString.substring(0, 2);

		if (null != countryCodeString && countryCodeString.equals("+7")){
			String startingDigit = numberString.substring(2, 5);

			CallTracerDatabase.getInstance(context).getRussiaDetail(startingDigit, info);
		}

		return info;

	}

	public static CallInfo fillSingapore(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getSingaporeDetail(areaCode, info);
		return info;
	}

	public static CallInfo fillSwitzerland(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getSwitzerlandDetail(areaCode, info);
		return info;
	}

	public static CallInfo fillTaiwan(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getTaiwanDetail(areaCode, info);
		return info;
	}

	/**
	 * Returns the text between the first "(" and the first ")" of the formatted number.
	 */
	public static String extractBracketed(PhoneNumberUtil phoneUtil, Phonenumber.PhoneNumber phoneNumber, String region){
		String areaCode = "";
		try {
			String s = phoneUtil.formatInOriginalFormat(phoneNumber, region);

			// Logs every formatted number at error level under the tag "RV".
			Log.e("RV", s);
			int startBracketIndex = s.indexOf("(");
			int endBracketIndex = s.indexOf(")");

			// A missing ")" makes substring throw and the empty string is kept. A ")" with no "("
			// returns everything before the ")".
			areaCode = s.substring(startBracketIndex + 1,
					endBracketIndex);
		}
		catch (Exception e){
			// no bracketed area code
		}

		return areaCode;
	}
	/**
	 * Derives the prefix numerically: one digit when the national number starts with 1, otherwise
	 * three digits. The region and util parameters are not used.
	 */
	public static String extractLeadingDigits(PhoneNumberUtil phoneUtil, Phonenumber.PhoneNumber phoneNumber, String region){
		String areaCode = "";
		try {

			// getNationalNumber is a long, so the string has no leading zeros except for the value
			// 0.
			areaCode = String.valueOf(phoneNumber.getNationalNumber());

			if (areaCode.startsWith("0")){
				areaCode = areaCode.substring(1);
			}


			// Only the single digit "1" is kept for numbers starting with 1.
			if (areaCode.startsWith("1")){
				areaCode = areaCode.substring(0, 1);
			}
			else {
				// A national number shorter than three digits throws here, and the whole digit
				// string is returned instead of an empty one.
				areaCode = areaCode.substring(0, 3);
			}

		}
		catch (Exception e){
			// number too short for a prefix
		}

		return areaCode;
	}
	/**
	 * Unlike splitTokens, this uses String.split, so a leading space would make the first token an
	 * empty string.
	 */
	public static String extractFirstToken(PhoneNumberUtil phoneUtil, Phonenumber.PhoneNumber phoneNumber, String region){
		String areaCode = "";
		try {
			String s = phoneUtil.formatInOriginalFormat(phoneNumber, region);

			// A format without spaces returns the whole formatted text as the area code.
			String [] tokens = s.split(" ");
			if (tokens.length > 0){
				areaCode = tokens[0];
			}
		}
		catch (Exception e){
			// keep the empty area code
		}

		return areaCode;
	}

	/**
	 * The area code is the first token of the national format with its leading zeros removed.
	 */
	public static CallInfo fillUnitedKingdom(String areaCode, CallInfo info, Context context){
		CallTracerDatabase.getInstance(context).getUnitedKingdomDetail(areaCode, info);
		return info;
	}


}
