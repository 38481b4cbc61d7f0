/*
 * Loads one contact's display name, ID, has-phone flag, mobile number and photo from the contacts
 * provider into fields that the getters return. Built from an ID, the contact URI is that ID
 * appended to the contacts content URI; built from a URI, the ID stays 0 until the base query
 * fills it. prepare runs the base query first because the number lookup reads mHasPhone and
 * mContactID, which only that query sets. Before prepare, or when nothing matches, the getters
 * return null or 0.
 */
package com.belveria.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.io.IOException;
import java.io.InputStream;

public class ContactCursorHelper {
    private static final String TAG = "ContactCursorHelper";
    ContentResolver mContentResolver ;
    Uri mContactUri;
    int mContactID;
    String mDisplayName;
    boolean mHasPhone;
    String mNumber;
    Bitmap mPhoto;
    
    public ContactCursorHelper(ContentResolver cr , Uri contactUri ){
        mContentResolver = cr;
        mContactUri = contactUri;
    }
    public ContactCursorHelper(ContentResolver cr , int contactID ){
        mContentResolver = cr;
        mContactID = contactID;
        mContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactID);
    }
    
    ContentResolver getContentResolver(){
        return mContentResolver;
    }
    public String getDisplayName(){
        return mDisplayName;
    }
    public String getNumber(){
        return mNumber;
    }
    public Bitmap getPhoto(){
        return mPhoto;
    }
    public int getID(){
        return mContactID;
    }
    
    public void prepare(){
        retrieveContactBase() ;
        retrieveContactPhoto();
        retrieveContactNumber();
    }    
    public void retrieveContactPhoto() {
          try {
              // Returns null when the contact has no photo, so mPhoto then keeps its earlier
              // value.
              InputStream inputStream = Contacts.openContactPhotoInputStream(getContentResolver(),mContactUri);
              if (inputStream != null)
              {
                  mPhoto = BitmapFactory.decodeStream(inputStream);
                  inputStream.close();
              }  
          } catch (IOException e) {
              e.printStackTrace();
          }
    }    
      
    public void retrieveContactNumber() {  
          if(mHasPhone){
              // Only mobile-type numbers are requested, with the ID bound as a string argument;
              // the first row wins, so with several mobile numbers the provider's order decides
              // which one is kept.
              Cursor phones = getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, Phone.CONTACT_ID + " = ? AND " + Phone.TYPE + " = "+Phone.TYPE_MOBILE , new String[]{mContactID+""}, null);  
              if (phones.moveToFirst()) {  
                  mNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));  
              } 
              phones.close();
              EPLog.d(TAG, "Contact Phone Number: " + mNumber);
          }
    } 
    
    private void retrieveContactBase() {   

          Cursor cursor = getContentResolver().query(mContactUri, null, null, null, null);  
          // With no matching row, name, ID and has-phone keep their earlier values, so the number
          // lookup is skipped.
          if (cursor.moveToFirst()) {               
              mDisplayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));  
              int numberCount = cursor.getInt(cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER));  
              mContactID = cursor.getInt(cursor.getColumnIndex(Contacts._ID));  
              // Only a HAS_PHONE_NUMBER value of exactly 1 counts as having a phone.
              mHasPhone = numberCount == 1;
          }           
          cursor.close(); 
          EPLog.d(TAG, "Contact ID:"+mContactID+", Contact Name:"+mDisplayName+", hasPhone: "+mHasPhone);
    } 

}
