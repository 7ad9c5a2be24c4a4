/*
 * Puts the Application into ApplicationHolder as early as possible. Android creates content
 * providers before it calls Application.onCreate, so code such as ChannelConstants.StringConstants
 * can read the Application during app startup.
 */
package com.talvavia.biz.channel.combine;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ChannelContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {

        // If the context is not an Application, the holder is left unset.
        if (getContext() instanceof Application) {
            ApplicationHolder.setApplicationContext((Application) getContext());
        }

        return true;
    }

    /**
     * The data methods do nothing: queries and inserts return null, and updates and deletes report
     * zero rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
