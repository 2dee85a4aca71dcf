/*
 * Reads contact data through the legacy android.provider.Contacts tables after a picker result.
 * Both methods take the person's _ID and name from the first row of the picked URI. They then
 * query ContactMethods for email entries whose PERSON_ID equals that id, keeping the first.
 * Missing rows leave empty strings in the returned map.
 */
package com.prinevia.toy.AutoWakeUpCall;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.util.HashMap;
import java.util.Map;

public class ContactAccessorOldApi extends ContactAccessor {
	@Override
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	@Override
	public Map getTelData(Activity activity, Intent data) 
	{
		String name = "";
		String number = "";	
		String emailAddr = "";

		Map receivedData = new HashMap();
		Cursor cursor = null;

		try {
			cursor = activity.managedQuery(data.getData(), null, null, null, null);

			String id = "";
			if(cursor.moveToFirst()){
				int idx = cursor.getColumnIndexOrThrow(People._ID);
				id = cursor.getString(idx);
			}


			if(cursor.moveToFirst()){
				int nameIdx = cursor.getColumnIndexOrThrow(People.NAME);
				name = cursor.getString(nameIdx);
			}

			
			// The number is read from the picked People row itself, not from a separate phone
			// query; getColumnIndexOrThrow throws IllegalArgumentException if that column is
			// absent.
			if(cursor.moveToFirst()){
				int numberIdx = cursor.getColumnIndexOrThrow(Phones.NUMBER);
				number = cursor.getString(numberIdx);
			}

			
			// Only this email cursor is closed in finally; the managedQuery cursor it replaces is
			// managed by the activity.
			cursor = activity.getContentResolver().query(ContactMethods.CONTENT_EMAIL_URI,
					null, ContactMethods.PERSON_ID + " = ?",
					new String[]{id}, null);
			
			if (cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndexOrThrow(ContactMethods.DATA);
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
	public Map getEmailData(Activity activity, Intent data) 
	{

		String name = "";
		String emailAddr = "";

		Map receivedData = new HashMap();
		Cursor cursor = null;

		try {
			cursor = activity.managedQuery(data.getData(), null, null, null, null);

			String id = "";
			if(cursor.moveToFirst()){
				int idx = cursor.getColumnIndexOrThrow(People._ID);
				id = cursor.getString(idx);
			}


			if(cursor.moveToFirst()){
				int nameIdx = cursor.getColumnIndexOrThrow(People.NAME);
				name = cursor.getString(nameIdx);
			}
			

			// Same lookup as in getTelData, minus the number.
			cursor = activity.getContentResolver().query(ContactMethods.CONTENT_EMAIL_URI,
					null, ContactMethods.PERSON_ID + " = ?",
					new String[]{id}, null);
			
			if (cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndexOrThrow(ContactMethods.DATA);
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
