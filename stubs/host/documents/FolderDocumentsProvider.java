// Stand-in for the system's documents provider, which Robolectric lacks: it answers the documents
// contract (a document's row, "create document", opening a document) for the files under a folder on
// disk, so that picked folders and documents are written and read for real. It is a plain
// ContentProvider because Robolectric queries providers in the form that DocumentsProvider refuses.
// The start and the tests register it with Robolectric.setupContentProvider(..., AUTHORITY).
package host.documents;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import utils.Utils;

public class FolderDocumentsProvider extends ContentProvider {

    public static final String AUTHORITY = "host.documents";
    /** The document id of the folder; a file's id is its path below, as in "root/a.abackup". */
    public static final String ROOT = "root";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /** Holds the folder ROOT. */
    private File base;

    @Override
    public boolean onCreate() {
        base = new File(getContext().getCacheDir().getParentFile(), "documents");
        return new File(base, ROOT).mkdirs();
    }

    /** The file behind a document id. */
    public File file(String documentId) {
        return new File(base, documentId);
    }

    /** The row of the document that the Uri names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String documentId = DocumentsContract.getDocumentId(uri);
        File file = file(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length());
        return cursor;
    }

    /** "Create document" in a picked folder; a name already taken gets " (1)", " (2)" … */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String documentId = Utils.check_file(DocumentsContract.getDocumentId(parent) + "/"
                + extras.getString(Document.COLUMN_DISPLAY_NAME), base.getPath());
        try {
            file(documentId).createNewFile();
        } catch (IOException err) {
            throw new IllegalStateException(err);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Here getType always gives null; a DocumentsProvider answers with the MIME type from the
        // document's row.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert, delete and update do nothing in this stub, whereas DocumentsProvider throws
        // UnsupportedOperationException for each of them.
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
