/*
 * Drives the browser's files root folder against a CloudHost test server and checks both the names
 * handed back and the listing requests the host records. setUp creates a signed-in phone and an
 * account whose folder holds five text files. Each load wraps one folder call in a listener and
 * waits for its result. Request counts taken before a step let a test tell which loads reached the
 * host, and with what offset and page size.
 */
package com.obtazo.android.biu.core.browser.cache;

import static org.junit.Assert.assertEquals;

import com.obtazo.android.biu.CloudMedia;
import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.cloud.CloudHost;

/**
 * The browser's metadata cache over the cloud service stand-in: a folder is read page by page from
 * the offset of what is already cached, pages it holds are served without asking the cloud, a
 * refresh reads the folder anew, and a listing older than an hour is refreshed on its first page.
 */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataCacheTest {
    private CloudHost mHost;
    private Phone mPhone;
    /**
     * The account's folder on the host; files written here appear in the cloud listing.
     */
    private File mFolder;

    /**
     * Calls CloudService.host() once before any test of the class, ahead of every phone and
     * sign-in.
     */
    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() throws Exception {
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
        // A new account for each test, so each starts from exactly the five files below.
        String email = CloudService.newAccount("barbara", "liskov123");
        mFolder = mHost.getFolder(email);
        for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt", "e.txt"}) {
            // Each file's content is its own name.
            CloudMedia.text(mFolder, name, name);
        }
        // Signing in comes after the files exist.
        CloudService.signIn(mPhone, email, "liskov123");
    }

    /** The names the folder's load hands back. */
    private static List<String> load(Consumer<AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>>> load)
            throws Exception {
        // Completed by the listener on whatever thread it runs, so the test thread can block on
        // it.
        CompletableFuture<List<String>> names = new CompletableFuture<>();
        load.accept(new AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>>() {
            @Override
            public void onCachedItemLoadProgress(String key, long current, long total) {
            }

            @Override
            public void onCachedItemLoadFinished(String key, ArrayList<BrowserFile> files, int error) {
                List<String> loaded = new ArrayList<>();
                for (BrowserFile file : files) {
                    loaded.add(file.getFileName());
                }
                // A nonzero error hands back null, so a failed load shows up as a mismatch in the
                // caller's assertion.
                names.complete(error == 0 ? loaded : null);
            }
        });
        // Waits at most 10 seconds; a load that never finishes throws a TimeoutException here.
        return names.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void pagesFromTheCachedOffsetAndServesWhatItHolds() throws Exception {
        BrowserFolder files = BrowserRootFolderFactory.getInstance().getFilesRoot();
        SortCriteria byName = SortCriteria.AscendByName;
        // Requests made before this point are left out of the listings checked below.
        int before = mHost.getRequests().size();

        assertEquals(List.of("a.txt", "b.txt"), load(l -> files.loadFirstPage(2, byName, true, l)));
        // A next page appends to what is cached, so each result is the whole list so far. The
        // third call asks for 2 at offset 4 and gets the single remaining file.
        assertEquals(List.of("a.txt", "b.txt", "c.txt", "d.txt"), load(l -> files.loadNextPage(2, byName, l)));
        assertEquals(List.of("a.txt", "b.txt", "c.txt", "d.txt", "e.txt"), load(l -> files.loadNextPage(2, byName, l)));
        assertEquals(5, files.getChildCount());
        assertEquals(List.of("offset=0 num=2", "offset=2 num=2", "offset=4 num=2"), listings(before));

        CloudMedia.text(mFolder, "0.txt", "new");
        // 0.txt now exists on the host, but nothing in the cache knows of it yet.
        int paged = mHost.getRequests().size();
        assertEquals(List.of("a.txt", "b.txt", "c.txt", "d.txt", "e.txt"), load(l -> files.loadFirstPage(5, byName, true, l)));
        // All five cached entries cover this first page, so no request reaches the host and 0.txt
        // stays unseen.
        assertEquals(paged, mHost.getRequests().size());

        // A refresh lists again from offset 0. 0.txt sorts before a.txt, and the child count rises
        // to 6.
        assertEquals(List.of("0.txt", "a.txt"), load(l -> files.refreshAll(2, byName, l)));
        assertEquals(List.of("offset=0 num=2"), listings(paged));
        assertEquals(6, files.getChildCount());
    }

    /** Offset and page size of each listing the stand-in was asked for since the request at "from". */
    private List<String> listings(int from) {
        List<String> pages = new ArrayList<>();
        List<String> requests = mHost.getRequests();
        for (String request : requests.subList(from, requests.size())) {
            // Only file listing requests count, and the offset and page size are pulled from each
            // request line.
            if (request.startsWith("GET /storage/files/list?")) {
                Matcher offset = Pattern.compile("offset=(\\d+)").matcher(request);
                Matcher num = Pattern.compile("num=(\\d+)").matcher(request);
                // A request lacking either parameter leaves that half empty.
                pages.add((offset.find() ? "offset=" + offset.group(1) : "") + " " + (num.find() ? "num=" + num.group(1) : ""));
            }
        }
        return pages;
    }

    @Test
    public void aListingOlderThanAnHourIsReadAgain() throws Exception {
        BrowserFolder files = BrowserRootFolderFactory.getInstance().getFilesRoot();
        SortCriteria byName = SortCriteria.AscendByName;
        // A page size of 10 takes all five files in a single page.
        assertEquals(5, load(l -> files.loadFirstPage(10, byName, true, l)).size());
        CloudMedia.text(mFolder, "f.txt", "new");

        FileMetadata root = FileMetadataCache.getInstance().getFileMetadataByCloudId(files.getCloudId());
        // Backdates the last refresh by 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours and so past
        // the one-hour limit. It is written back through updateFileBase so the cache holds the old
        // time.
        root.LastRefreshTime = new Date(System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        FileMetadataCache.getInstance().updateFileBase(root);

        // The root is fetched anew and its first page now includes f.txt, six files in all.
        assertEquals(6, load(l -> BrowserRootFolderFactory.getInstance().getFilesRoot().loadFirstPage(10, byName, true, l)).size());
    }
}
