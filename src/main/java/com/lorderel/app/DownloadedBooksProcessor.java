/*
 * Marks each LibraryModel in a list as downloaded, downloading or neither, using two asynchronous
 * UserBookStatusData lookups, one started inside the other's callback. Because of that nesting,
 * both result maps are available when the flags are set, and then the same list goes to a
 * ProcessorListener. deleteExpiredBooks collects expired models and deletes their stored status by
 * database id. It removes them from the caller's list when the delete reports a positive status.
 * The flag pass calls it only when Config.isLenderApp returns true.
 */
package com.lorderel.app;

import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DownloadedBooksProcessor {
    /**
     * Receives the ids whose status was deleted, the expired models, and the delete status, which
     * is 0 when nothing was deleted.
     */
    public interface DeleteListener {
        void onDelete(String[] expiredBooksId, List<LibraryModel> expiredBooksModel, long status);
    }

    /**
     * Receives the same list it was given, with its flags updated in place.
     */
    public interface ProcessorListener {
        void onProcess(List<LibraryModel> libraryModels);
    }

    public static void updateDownloadStatus(final User user, final List<LibraryModel> libraryModels,
                                            final ProcessorListener listener) {

        // check if book is downloaded or not
        new UserBookStatusData(new UserBookStatusData.UserBookDownloadedListener() {
            @Override
            public void onUserBookDownloaded(final Map<LibraryModel, Boolean> userBookDownloaded) {

                // check if book is downloading or not
                new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener() {
                    @Override
                    public void onUserBookDownloading(Map<LibraryModel, Boolean> userBookDowloading) {

                        // A null list ends processing here, so the listener is never called.
                        if (libraryModels == null) {
                            return;
                        }

                        for (LibraryModel model : libraryModels) {
                            // Downloaded wins over downloading: a model marked true in both maps
                            // ends up downloaded and not downloading. Lookup depends on
                            // LibraryModel equality matching the map keys.
                            if (userBookDownloaded.containsKey(model) && userBookDownloaded.get(model)) {
                                model.isBookDownloaded = true;
                                model.isDownloading = false;

                            } else if (userBookDowloading.containsKey(model) && userBookDowloading.get(model)) {
                                model.isBookDownloaded = false;
                                model.isDownloading = true;

                            } else {
                                model.isBookDownloaded = false;
                                model.isDownloading = false;
                            }
                        }

                        // With Config.isLenderApp returning false as shown, this branch is skipped
                        // and the list goes straight to the listener.
                        if (Config.isLenderApp()) {
                            // delete expired books offline
                            deleteExpiredBooks(libraryModels, new DeleteListener() {
                                @Override
                                public void onDelete(String[] expiredBooksId,
                                                     List<LibraryModel> expiredBooksModel, long status) {
                                    // update book listing here
                                    if (listener != null) {
                                        listener.onProcess(libraryModels);
                                    }
                                }
                            });

                        } else if (listener != null) {
                            listener.onProcess(libraryModels);
                        }
                    }
                }).isBookDownloading(user.id, libraryModels);
            }
        }).isBookDownloaded(user.id, libraryModels);
    }

    // delete expired books from downloads (only for lender app)
    public static void deleteExpiredBooks(final List<LibraryModel> libraryModels, final DeleteListener listener) {
        final List<Integer> expiredIds = new ArrayList<>();
        final List<LibraryModel> expiredLibraryModels = new ArrayList<>();
        // Every expired model is collected, but only positive dbIds go to the delete, each once.
        // For example, two expired models with dbId 7 and one with 0 give ids ["7"] and three
        // expired models.
        for (final LibraryModel model : libraryModels) {
            if (model.isExpired()) {
                expiredLibraryModels.add(model);
                if (model.dbId > 0 && !expiredIds.contains(model.dbId)) {
                    expiredIds.add(model.dbId);
                }
            }
        }
        // remove book status from DB
        if (expiredIds.size() > 0) {
            final String[] ids = new String[expiredIds.size()];

            // The ids are turned into strings for deleteBookStatus.
            for (int i = 0, c = ids.length; i < c; i++) {
                ids[i] = Integer.toString(expiredIds.get(i));
            }

            new UserBookStatusData(new UserBookStatusData.UserBookStatusDeleteListener() {
                @Override
                public void onUserBookStatusDelete(long status) {
                    // book status deleted
                    if (status > 0)
                        libraryModels.removeAll(expiredLibraryModels);

                    if (listener != null) {
                        listener.onDelete(ids, expiredLibraryModels, status);
                    }
                }
            }).deleteBookStatus(ids, expiredLibraryModels);

        } else if (listener != null) { // no expired books found
            // Reached when no expired model has a positive dbId. Any expired models with dbId 0 or
            // below are still removed, though only when a listener was supplied, and status 0 is
            // reported.
            libraryModels.removeAll(expiredLibraryModels);
            listener.onDelete(new String[0], expiredLibraryModels, 0);
        }
    }
}
