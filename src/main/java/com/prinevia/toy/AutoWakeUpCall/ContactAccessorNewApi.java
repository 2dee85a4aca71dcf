/*
 * Reads contact data through ContactsContract after a picker result. Each method queries the
 * picked contact's URI and takes its _ID and display name from the first row. It then queries the
 * phone and/or email tables with CONTACT_ID equal to that id and keeps only the first row of each.
 * Values not found stay empty strings, and results are returned under the "name", "num" and
 * "email" keys.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class ContactAccessorNewApi extends ContactAccessor {
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	public Map getTelData(Activity activity, Intent data) {

		String name = "";
		String number = "";
		String emailAddr = "";

		Map receivedData = new HashMap();
		Cursor cursor = null;

		try {
			// data.getData() is the contact URI returned by the picker started with
			// getContactPickerIntent.
			cursor = activity.managedQuery(data.getData(), null, null, null, null);

			String id = "";
			if(cursor.moveToFirst()){
				int idx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				id = cursor.getString(idx);
			}

			// Moving to the first row again reads the name from the same row as the id; on an
			// empty cursor both stay empty.
			if(cursor.moveToFirst()){
				int nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				name = cursor.getString(nameIdx);
			}
			// The phone cursor is closed before the email query takes its place; the email one is
			// closed in finally. The earlier managedQuery cursor is left to the activity to manage.
			cursor = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { id }, null);

			// With no sort order given, which number counts as first follows the provider's
			// default order.
			if (cursor.moveToFirst()) {
				int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
				number = cursor.getString(numberIdx);
			}
			cursor.close();

			cursor = activity.getContentResolver().query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
					ContactsContract.Data.CONTACT_ID + " = ?",
					new String[] { id }, null);

			if (cursor.moveToFirst()) {
				int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				emailAddr = cursor.getString(nameIdx);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		receivedData.put("name", name);
		receivedData.put("num", number);
		receivedData.put("email", emailAddr);

		return receivedData;
	}

	@Override
	public Map getEmailData(Activity activity, Intent data) {

		String name = "";
		String emailAddr = "";

		Map receivedData = new HashMap();
		Cursor cursor = null;

		try {
			cursor = activity.managedQuery(data.getData(), null, null, null, null);

			String id = "";
			if(cursor.moveToFirst()){
				int idx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);
				id = cursor.getString(idx);
			}

			if(cursor.moveToFirst()){
				int nameIdx = cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
				name = cursor.getString(nameIdx);
			}

			// Unlike getTelData, no phone lookup is made and the map has no "num" key.
			cursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					null, ContactsContract.Data.CONTACT_ID + " = ?",
					new String[]{id}, null);

			if (cursor.moveToFirst()) {
				int nameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				emailAddr = cursor.getString(nameIdx);
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		receivedData.put("name", name);
		receivedData.put("email", emailAddr);

		return receivedData;
	}
}
