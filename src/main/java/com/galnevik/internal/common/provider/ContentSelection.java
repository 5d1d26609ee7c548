/*
 * Builds an immutable selection string plus its argument array by joining each where clause to the
 * earlier ones with AND. The result fits selection and selectionArgs parameters such as those of
 * BaseTableProvider's query, delete and update.
 */
package com.galnevik.internal.common.provider;

import android.database.DatabaseUtils;
import android.support.annotation.NonNull;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

@Keep
@KeepPublicProtectedClassMembers
public final class ContentSelection {

    public static Builder newSelection() {
        return new Builder();
    }

    private final String mSelection;
    private final String[] mSelectionArgs;

    private ContentSelection(@NonNull Builder builder) {
        mSelection = builder.mSelection;
        mSelectionArgs = builder.mSelectionArgs;
    }

    @NonNull
    public final String getSelection() {
        return mSelection;
    }

    @NonNull
    public final String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    @Keep
    @KeepPublicProtectedClassMembers
    public static final class Builder {

        private String mSelection = null;
        private String[] mSelectionArgs = null;

        private Builder() {
        }

        @NonNull
        public ContentSelection build() {
            return new ContentSelection(this);
        }

        /**
         * where("a=?", "1") followed by where("b=?", "2") gives "(a=?) AND (b=?)" with args {"1",
         * "2"}; arguments are appended in the same order as their clauses.
         */
        public final Builder where(@NonNull String selection, @NonNull String... selectionArgs) {
            if (mSelection != null) {
                selection = DatabaseUtils.concatenateWhere(mSelection, selection);
            }

            if (mSelectionArgs != null) {
                selectionArgs = DatabaseUtils.appendSelectionArgs(mSelectionArgs, selectionArgs);
            }

            mSelection = selection;
            mSelectionArgs = selectionArgs;

            return this;
        }

    }

}
