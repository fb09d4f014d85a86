// Stand-in replacement server for the shop backend, not the real backend: answers the app's
// index.php pages, solr.php suggestions and jacket paths from the catalogue and from what users do
// while it runs (kept in memory only).
package stubserver;

import static stubserver.Catalogue.o;
import static stubserver.Catalogue.objects;
import static stubserver.Catalogue.put;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.Catalogue.Book;
import stubserver.Catalogue.Genre;

final class Shop {

    record Reply(int status, String type, byte[] body) {
    }

    private static final class User {
        String id, email, password, firstName, lastName, zip = "", ccRc = "", ccLfn = "", plan = "";
        int club;
        LocalDate clubSince;
        boolean promoUsed;
        final List<Rental> rentals = new ArrayList<>();
        final Map<String, String> wishList = new LinkedHashMap<>(); // book id -> row id
        final List<JSONObject> orders = new ArrayList<>();
    }

    private static final class Rental {
        String id, edition, deviceId, transactionId;
        Book book;
        LocalDateTime created = LocalDateTime.now();
        int library = 1; // 2 = hidden
        boolean archived;
        Mark current;
        final List<Mark> marks = new ArrayList<>();
    }

    private static final class Mark {
        String id, rentalId, track, description;
        long marked, created;
    }

    private static final String SIGN_IN = "Please sign in again.";
    private static final Set<String> USER_PAGES = Set.of("change_password", "edit_account_details",
            "close_account", "edit_billing_info", "manage_club_membership", "new_rental_android", "new_rental",
            "redeem_gift", "mybooks", "manage_libraries", "archive_books", "add_bookmark", "wishlist",
            "managewishlist", "billing_history");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final int SAMPLE_SIZE = 10 + 40 * 104;

    private final Catalogue cat;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>(); // auth token -> user id
    private final Set<String> purchaseTokens = new HashSet<>(), clubPurchases = new HashSet<>();
    private final Map<String, String> giftCodes = new HashMap<>(); // code -> book id
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastId = 5000;

    Shop(Catalogue catalogue) {
        cat = catalogue;
    }

    synchronized void registerPurchaseToken(String token) {
        purchaseTokens.add(token);
    }

    synchronized void registerClubPurchase(String email) {
        clubPurchases.add(email.trim().toLowerCase(Locale.ROOT));
    }

    synchronized void registerGiftCode(String code, String bookId) {
        giftCodes.put(code, bookId);
    }

    synchronized Reply handle(String path, Map<String, String> p) {
        p.replaceAll((k, v) -> "null".equals(v) ? "" : v);
        if (path.startsWith("/jackets/")) {
            return jacket(path);
        } else if (path.endsWith("/solr.php")) {
            return json(suggest(p));
        }
        String token = p.containsKey("auth_token") ? p.get("auth_token") : s(p, "authtoken");
        User u = users.get(sessions.get(token));
        String page = s(p, "page");
        if (u == null && USER_PAGES.contains(page)) {
            return err(SIGN_IN);
        }
        switch (page) {
            case "download":
                return download(p, u);
            case "account_details":
                return p.containsKey("password") ? login(p) : u == null ? err(SIGN_IN) : ok(userJson(u, token));
            case "signup":
                return signup(p);
            case "logout":
                sessions.remove(token);
                return ok("You have signed out.");
            case "forgot_password":
                return byEmail(s(p, "email")) == null ? err("No account uses that email address.")
                        : ok("A password reset has been requested for " + s(p, "email").trim() + ".");
            case "change_password":
                return changePassword(p, u);
            case "edit_account_details":
                return editAccount(p, u);
            case "close_account":
                users.remove(u.id);
                sessions.values().removeIf(u.id::equals);
                return ok("Your account has been closed.");
            case "edit_billing_info":
                String cardError = saveCard(p, u);
                return cardError != null ? err(cardError) : ok("Your billing information has been updated.");
            case "browsemain":
                JSONArray sections = new JSONArray();
                objects(cat.data.optJSONArray("sections")).forEach(sc -> sections.put(section(sc, u)));
                return ok(o("sectionorder", sections));
            case "genres":
                return genres(p, u);
            case "search":
                return books(p, u, true);
            case "book_details":
                Book book = cat.book(s(p, "id"));
                return book == null ? err("This audiobook is not available.")
                        : ok(o("booksList", new JSONArray().put(cat.bookJson(book, owns(u, book))), "numFound", 1));
            case "book_info":
                return bookInfo(p, u);
            case "manage_club_membership":
                return club(p, u);
            case "new_rental_android":
                return purchase(p, u);
            case "new_rental":
                return claimFree(p, u);
            case "redeem_gift":
                return redeemGift(p, u);
            case "mybooks":
                return myBooks(p, u);
            case "manage_libraries":
                return manageLibrary(p, u);
            case "archive_books":
                Rental archived = rental(u, s(p, "id"));
                if (archived == null) {
                    return err("This audiobook is not in your library.");
                }
                archived.archived = true;
                return ok(archived.book.title + " has been archived.");
            case "add_bookmark":
                return bookmark(p, u);
            case "wishlist":
                JSONArray rows = new JSONArray();
                u.wishList.forEach((bookId, rowId) -> rows.put(o("id", rowId, "user_id", u.id, "book_id", bookId,
                        "book", cat.bookJson(cat.book(bookId), owns(u, cat.book(bookId))))));
                return ok(o("rentalsList", rows, "numFound", rows.length()));
            case "managewishlist":
                return manageWishList(p, u);
            case "billing_history":
                return ok(o("transactionsList", new JSONArray(u.orders)));
            case "faq":
            case "faq_nook":
                return ok(cat.data.optJSONArray("faq"));
            case "learn_more":
                return ok(cat.data.optString("learn_more"));
            case "contact":
                if (s(p, "email").isBlank() || s(p, "message").isBlank()) {
                    return err("Please enter your email address and a message.");
                }
                messages.add(o("name", s(p, "name"), "email", s(p, "email"), "subject", s(p, "subject"),
                        "message", s(p, "message"), "user_id", u == null ? "" : u.id, "created_at", now()));
                return ok("Thank you, we have received your message.");
            default:
                return err("Unknown request.");
        }
    }

    // ---- accounts ----

    private Reply login(Map<String, String> p) {
        User u = byEmail(s(p, "email"));
        if (u == null || !u.password.equals(s(p, "password"))) {
            return err("The email address or password is incorrect.");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        return ok(userJson(u, token));
    }

    private Reply signup(Map<String, String> p) {
        String email = s(p, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err("Please enter a valid email address.");
        } else if (s(p, "password").isEmpty()) {
            return err("Please enter a password.");
        } else if (p.containsKey("confirm_password") && !s(p, "password").equals(s(p, "confirm_password"))) {
            return err("The passwords do not match.");
        } else if (byEmail(email) != null) {
            return err("An account already uses this email address.");
        }
        User u = new User();
        u.id = id();
        u.email = email;
        u.password = s(p, "password");
        u.firstName = s(p, "first_name");
        u.lastName = s(p, "last_name");
        users.put(u.id, u);
        return ok("Your account has been created.");
    }

    private Reply changePassword(Map<String, String> p, User u) {
        String fresh = s(p, "new_password");
        if (!u.password.equals(s(p, "password"))) {
            return err("The current password is incorrect.");
        } else if (fresh.isEmpty()) {
            return err("Please enter a new password.");
        } else if (!fresh.equals(s(p, "confirm_password"))) {
            return err("The new passwords do not match.");
        }
        u.password = fresh;
        return ok("Your password has been changed.");
    }

    private Reply editAccount(Map<String, String> p, User u) {
        String email = s(p, "email").trim();
        User other = byEmail(email);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return err("Please enter a valid email address.");
        } else if (other != null && other != u) {
            return err("An account already uses this email address.");
        }
        u.email = email;
        u.firstName = s(p, "first_name");
        u.lastName = s(p, "last_name");
        u.zip = s(p, "zip");
        return ok("Your account details have been updated.");
    }

    /** Keeps a reference and the last four digits only; no card is ever charged. */
    private String saveCard(Map<String, String> p, User u) {
        String number = s(p, "card_number").replaceAll("[\\s-]", "");
        int month = integer(s(p, "exp_month"), 0), year = integer(s(p, "exp_year"), 0);
        if (!number.matches("\\d{13,19}")) {
            return "Please enter a valid card number.";
        } else if (!s(p, "cvv").matches("\\d{3,4}")) {
            return "Please enter a valid security code.";
        } else if (month < 1 || month > 12 || YearMonth.of(year, month).isBefore(YearMonth.now())) {
            return "Please enter a valid expiry date.";
        }
        u.ccRc = "card-" + id();
        u.ccLfn = number.substring(number.length() - 4);
        u.zip = s(p, "zip").isEmpty() ? u.zip : s(p, "zip");
        return null;
    }

    private JSONObject userJson(User u, String token) {
        return o("id", u.id, "auth_token", token, "email", u.email, "first_name", u.firstName,
                "last_name", u.lastName, "bill1", "", "bill2", "", "city", "", "state", "", "zip", u.zip,
                "country", "", "cc_rc", u.ccRc, "cc_lfn", u.ccLfn, "club_pricing_details", clubDetails(u));
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    // ---- catalogue ----

    private JSONObject section(JSONObject sc, User u) {
        String id = sc.optString("id");
        List<Book> list = cat.scope(id);
        list.sort(cat.sort(sc.optString("sort", "title")));
        Genre g = cat.genres.get(sc.optString("genre"));
        boolean general = g == null && !sc.has("books") && !"free".equals(id);
        JSONObject o = o("id", id, "title", sc.optString("title"), "longname", sc.optString("title"),
                "general", general ? 1 : 0, "has_subgenre", g != null && !g.children.isEmpty() ? 1 : 0,
                "genre_id", g == null ? "" : g.id, "bisac_subj", g == null ? "" : g.bisac,
                "numbooks", list.size(), "numFound", list.size(), "start", 0, "rows", 10,
                "booksList", page(list, 0, 10, u));
        if (sc.optBoolean("picker")) {
            // "id#name" of each genre the section's books are in, split into fiction and non-fiction.
            for (String top : new String[] {"1", "2"}) {
                put(o, "1".equals(top) ? "genreNamesFiction" : "genreNames", new JSONArray(list.stream()
                        .map(b -> cat.genres.get(b.genre)).filter(x -> cat.top(x.id).equals(top)).distinct()
                        .sorted(Comparator.comparing((Genre x) -> x.name)).map(x -> x.id + "#" + x.name)
                        .collect(Collectors.toList())));
            }
        }
        return o;
    }

    private Reply genres(Map<String, String> p, User u) {
        String genreId = s(p, "genreId");
        if (s(p, "list").isEmpty() && "free".equalsIgnoreCase(genreId)) {
            JSONArray categories = new JSONArray();
            objects(cat.data.optJSONArray("free")).forEach(c -> categories.put(o("id", c.optString("id"),
                    "name", c.optString("name"))));
            return ok(o("FreeList", categories));
        } else if (!"1".equals(s(p, "has_subgenre")) && p.containsKey("rows")) {
            return books(p, u, false);
        }
        // Sub-genres of a section's or genre's genre, or the fiction / non-fiction tops (genreId 1 or 2).
        JSONObject sc = cat.section(genreId);
        Genre g = cat.genres.get(sc != null ? sc.optString("genre") : genreId);
        if (g == null) {
            return err("This category has no genres.");
        }
        boolean topOnly = "1".equals(s(p, "topgenres"));
        JSONArray list = new JSONArray();
        g.children.stream().filter(c -> !topOnly || c.top).forEach(c -> list.put(cat.genreJson(c)));
        return ok(o("genresList", list, "numbooks", cat.scope(genreId).size()));
    }

    /** Book lists: browse pages, filters and searches, 10 a page. */
    private Reply books(Map<String, String> p, User u, boolean search) {
        String scope = s(p, "list").isEmpty() ? s(p, "genreId") : s(p, "list");
        Stream<Book> st = search && scope.isEmpty() ? cat.books.stream() : cat.scope(scope).stream();
        String gid = s(p, "gid"), author = lower(s(p, "a")), key = lower(s(p, "k"));
        double minRating = integer(s(p, "r"), 0);
        if (!gid.isEmpty()) {
            st = st.filter(b -> cat.inGenre(b, gid));
        }
        if (!author.isEmpty()) {
            st = st.filter(b -> lower(cat.authors.get(b.author)).contains(author));
        }
        for (String word : key.isEmpty() ? new String[0] : key.split("\\s+")) {
            st = st.filter(b -> lower(String.join(" ", b.title, cat.authors.get(b.author),
                    cat.narrators.get(b.narrator), b.series, b.publisher)).contains(word));
        }
        if (minRating > 0) {
            st = st.filter(b -> b.rating >= minRating);
        }
        if (!s(p, "abr").isEmpty()) {
            st = st.filter(b -> "ABR".equalsIgnoreCase(s(p, "abr")) ? b.abr != null : b.ubr != null);
        }
        if (!s(p, "fg").isEmpty()) {
            String top = "fiction".equalsIgnoreCase(s(p, "fg")) ? "1" : "2";
            st = st.filter(b -> cat.top(b.genre).equals(top));
        }
        int month = integer(s(p, "pm"), 0), year = integer(s(p, "py"), 0);
        if (!s(p, "pt").isEmpty() && month >= 1 && month <= 12 && year > 0) {
            LocalDate from = LocalDate.of(year, month, 1);
            boolean before = "before".equals(s(p, "pt"));
            st = st.filter(b -> b.pubdate.isBefore(from) == before);
        }
        JSONObject sc = cat.section(scope);
        String sort = !s(p, "sort").isEmpty() ? s(p, "sort")
                : sc != null && sc.has("sort") ? sc.optString("sort") : "number_of_rentals desc";
        List<Book> list = st.sorted(cat.sort(sort)).collect(Collectors.toList());
        int start = integer(s(p, "start"), 0), rows = integer(s(p, "rows"), 10);
        return ok(o("booksList", page(list, start, rows, u), "numFound", list.size(), "start", start, "rows", rows));
    }

    private JSONArray page(List<Book> list, int start, int rows, User u) {
        JSONArray page = new JSONArray();
        list.stream().skip(start).limit(rows).forEach(b -> page.put(cat.bookJson(b, owns(u, b))));
        return page;
    }

    private Reply bookInfo(Map<String, String> p, User u) {
        Book b = cat.book(s(p, "id"));
        if (b == null) {
            return err("This audiobook is not available.");
        }
        JSONObject o = cat.bookJson(b, owns(u, b));
        JSONObject prices = o("membership_status", String.valueOf(u == null ? 0 : u.club));
        for (String key : new String[] {"price", "memprice", "abr_price", "abr_memprice", "abr_retail",
                "ubr_price", "ubr_memprice", "ubr_retail"}) {
            put(prices, key, o.optString(key));
        }
        return ok(prices);
    }

    /** Autosuggest in the Solr shape: q=FIELD_autosuggest:"text", grouped by group.field. */
    private JSONObject suggest(Map<String, String> p) {
        Map<String, String> q = new HashMap<>(p);
        StubServer.parseParams(s(p, "query"), q);
        String query = s(q, "q");
        int colon = query.indexOf(':');
        String field = colon < 0 ? "" : query.substring(0, colon).replace("_autosuggest", "");
        String text = lower(query.substring(colon + 1).replace("\"", ""));
        int rows = integer(s(q, "rows"), 10), limit = integer(s(q, "group.limit"), 1);
        Map<String, List<Book>> groups = new LinkedHashMap<>();
        for (Book b : cat.books) {
            String value = "author".equals(field) ? cat.authors.get(b.author) : "title".equals(field) ? b.title
                    : "longname".equals(field) ? cat.longname(cat.genres.get(b.genre)) : null;
            if (value != null && !text.isBlank() && Arrays.stream(text.trim().split("\\s+")).allMatch(
                    w -> Arrays.stream(lower(value).split("[^\\p{L}\\p{N}]+")).anyMatch(v -> v.startsWith(w)))) {
                groups.computeIfAbsent(value, k -> new ArrayList<>()).add(b);
            }
        }
        JSONArray list = new JSONArray();
        // Unlike Solr, which pages the groups by start and the documents in a group by
        // group.offset, this stub ignores both and always reports start 0.
        groups.entrySet().stream().limit(rows).forEach(e -> {
            JSONArray docs = new JSONArray();
            e.getValue().stream().limit(limit).forEach(b -> docs.put(cat.bookJson(b, false)));
            int found = e.getValue().size();
            list.put(o("groupValue", e.getKey(), "numFound", found, "start", 0,
                    "doclist", o("numFound", found, "start", 0, "docs", docs)));
        });
        String groupField = q.containsKey("group.field") ? s(q, "group.field") : field + "_exact";
        return o("grouped", o(groupField, o("matches", groups.values().stream().mapToInt(List::size).sum(),
                "groups", list)));
    }

    // ---- purchases, club, gifts: nothing is charged; only what a test registered goes through ----

    private Reply club(Map<String, String> p, User u) {
        JSONObject club = cat.data.optJSONObject("club");
        switch (s(p, "action")) {
            case "get_pricing":
                JSONObject texts = club.optJSONObject("texts"), o = new JSONObject();
                for (Iterator<String> keys = texts.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    put(o, key, texts.optString(key));
                }
                String renew = u.clubSince == null ? "" : String.valueOf(u.clubSince.getDayOfMonth());
                for (Object[] kv : new Object[][] {{"membership_status", String.valueOf(u.club)},
                        {"club_price", club.optString("price")}, {"club_price_ann", club.optString("price_ann")},
                        {"club_pricing_details", clubDetails(u)}, {"mm_renew_day", renew},
                        {"club_status", u.club == 1 ? "<b>Club member</b> (" + u.plan + ")" : "Not a club member"},
                        {"deactivate_date", ""}, {"deactivateday", ""}, {"bill1", ""}, {"bill2", ""},
                        {"city", ""}, {"state", ""}, {"zip", u.zip}}) {
                    put(o, (String) kv[0], kv[1]);
                }
                return ok(o);
            case "activate":
                if (!s(p, "card_number").isEmpty()) {
                    String cardError = saveCard(p, u);
                    if (cardError != null) {
                        return err(cardError);
                    }
                }
                if (!clubPurchases.remove(u.email.toLowerCase(Locale.ROOT))) {
                    return err("The club membership could not be charged: no payment was confirmed.");
                }
                boolean annual = "a".equals(s(p, "plan"));
                u.club = 1;
                u.plan = annual ? "annual" : "monthly";
                u.clubSince = LocalDate.now();
                order(u, "Club membership (" + u.plan + ")", club.optString(annual ? "price_ann" : "price"),
                        "Club membership");
                return ok(o("message", "Your " + u.plan + " club membership is active."));
            case "deactivate":
                if (u.club != 1) {
                    return err("You are not a club member.");
                }
                u.club = 0;
                return ok(o("deactivation_message", "Your club membership has been cancelled."));
            case "cancelpromo":
                if (u.club != 1 || u.promoUsed) {
                    return err("The free month offer is not available.");
                }
                u.promoUsed = true;
                order(u, "Club membership: free month", "0.00", "Club offer");
                return ok(o("message", "Your next month of club membership is free."));
            default:
                return err("Unknown club request.");
        }
    }

    private String clubDetails(User u) {
        JSONObject club = cat.data.optJSONObject("club");
        return u.club == 1 ? club.optString("member_details")
                : club.optString("details").replace("{price}", "$" + club.optString("price"));
    }

    private Reply purchase(Map<String, String> p, User u) {
        Book b = cat.book(s(p, "book_id"));
        if (b == null) {
            return err("This audiobook is not available.");
        } else if (owns(u, b)) {
            return err("You already own " + b.title + ".");
        } else if (!purchaseTokens.remove(s(p, "key"))) {
            return err("The store purchase could not be verified.");
        }
        String price = u.club == 1 ? b.main().memprice : b.main().price;
        acquire(u, b, s(p, "book_id"), s(p, "device_id"), price, "Store order " + s(p, "gp_id"));
        return ok(b.title + " has been added to your library.");
    }

    private Reply claimFree(Map<String, String> p, User u) {
        Book b = cat.book(s(p, "book_id"));
        JSONObject pd = cat.freeCategory("public");
        if (b == null) {
            return err("This audiobook is not available.");
        } else if (!b.isFree() && !Catalogue.strings(pd.optJSONArray("books")).contains(b.id)) {
            return err("This audiobook is not free.");
        } else if (owns(u, b)) {
            return err("You already own " + b.title + ".");
        }
        acquire(u, b, s(p, "book_id"), s(p, "device_id"), "0.00", "Free audiobook");
        return ok(b.title + " has been added to your library.");
    }

    private Reply redeemGift(Map<String, String> p, User u) {
        String code = s(p, "gift_code").trim();
        Book b = cat.book(giftCodes.getOrDefault(code, ""));
        if (b == null) {
            return err("This gift code is not valid.");
        } else if (owns(u, b)) {
            return err("You already own " + b.title + ".");
        }
        giftCodes.remove(code);
        acquire(u, b, b.id, s(p, "device_id"), "0.00", "Gift " + code);
        return ok(b.title + " has been added to your library.");
    }

    private void acquire(User u, Book b, String editionId, String deviceId, String price, String description) {
        Rental r = new Rental();
        r.id = id();
        r.book = b;
        r.edition = b.abr != null && b.abr.id.equals(editionId) || b.ubr == null ? "abr" : "ubr";
        r.deviceId = deviceId;
        r.transactionId = order(u, b.title, price, description);
        u.rentals.add(0, r);
    }

    private String order(User u, String title, String total, String description) {
        String id = id();
        u.orders.add(0, o("id", id, "title", title, "total", "$" + total, "transaction_desc", description,
                "created_at", now()));
        return id;
    }

    // ---- library, bookmarks, wish list ----

    private Reply myBooks(Map<String, String> p, User u) {
        String action = s(p, "action");
        if ("genres".equals(action) || "authors".equals(action)) {
            return ok(o(action, "genres".equals(action) ? libraryGenres(u) : libraryAuthors(u)));
        }
        Stream<Rental> st = u.rentals.stream();
        if ("1".equals(s(p, "manageAudiobooks"))) {
            String search = lower(s(p, "search"));
            st = st.filter(r -> lower(r.book.title + " " + cat.authors.get(r.book.author)).contains(search));
        } else {
            st = st.filter(r -> r.library == 1);
            if (!s(p, "genreId").isEmpty()) {
                st = st.filter(r -> cat.inGenre(r.book, s(p, "genreId")));
            }
            if (!s(p, "authorId").isEmpty()) {
                st = st.filter(r -> r.book.author.equals(s(p, "authorId")));
            }
        }
        List<Rental> list = st.collect(Collectors.toList());
        JSONArray rentals = new JSONArray();
        list.stream().skip(integer(s(p, "start"), 0)).limit(integer(s(p, "rows"), Integer.MAX_VALUE))
                .forEach(r -> rentals.put(rentalJson(u, r)));
        return ok(o("rentalsList", rentals, "numFound", list.size()));
    }

    private JSONArray libraryGenres(User u) {
        JSONArray list = new JSONArray();
        for (String top : new String[] {"1", "2"}) {
            List<Genre> genres = u.rentals.stream().filter(r -> r.library == 1).map(r -> cat.genres.get(r.book.genre))
                    .filter(g -> cat.top(g.id).equals(top)).distinct().sorted(Comparator.comparing((Genre g) -> g.name))
                    .collect(Collectors.toList());
            if (!genres.isEmpty()) {
                list.put(o("id", top, "display_genre", cat.genres.get(top).name, "no_data", false));
                genres.forEach(g -> list.put(o("id", g.id, "display_genre", g.name, "no_data", false)));
            }
        }
        return list;
    }

    private JSONArray libraryAuthors(User u) {
        JSONArray list = new JSONArray();
        u.rentals.stream().filter(r -> r.library == 1).map(r -> r.book.author).distinct()
                .sorted(Comparator.comparing(cat.authors::get))
                .forEach(a -> list.put(o("id", a, "author", cat.authors.get(a), "no_data", false)));
        return list;
    }

    private JSONObject rentalJson(User u, Rental r) {
        JSONArray chapters = new JSONArray();
        for (int i = 0; i < r.book.chapters.length; i++) {
            chapters.put(o("id", r.book.id + String.format("%03d", i + 1), "book_id", r.book.id,
                    "chapter", String.format("%03d", i + 1), "size", String.valueOf(chapterFile(r.book, i).length),
                    "duration", r.book.chapters[i][0]));
        }
        return o("id", r.id, "user_id", u.id, "book_id", r.book.id, "edition", r.edition,
                "created_at", r.created.format(TIME), "updated_at", r.created.format(TIME), "expires", "",
                "expired", "0", "days", ChronoUnit.DAYS.between(r.created.toLocalDate(), LocalDate.now()),
                "library", r.library, "archive_flag", r.archived ? "1" : "0", "downloaded", 0,
                "device_id", r.deviceId, "transaction_id", r.transactionId, "book", cat.bookJson(r.book, true),
                "chapters", chapters,
                "currentbookmark", r.current == null ? new JSONArray() : new JSONArray().put(markJson(r.current)));
    }

    private Reply manageLibrary(Map<String, String> p, User u) {
        Rental r = rental(u, s(p, "id"));
        if (r == null) {
            return err("This audiobook is not in your library.");
        }
        switch (s(p, "action")) {
            case "show":
            case "hide":
                r.library = "show".equals(s(p, "action")) ? 1 : 2;
                return ok(r.book.title + (r.library == 1 ? " is shown in" : " is hidden from") + " your library.");
            case "delete_book":
                u.rentals.remove(r);
                return ok(new JSONArray());
            default:
                return err("Unknown library request.");
        }
    }

    private Reply bookmark(Map<String, String> p, User u) {
        String action = s(p, "action");
        if ("delete_manual_bookmark".equals(action)) {
            for (Rental r : u.rentals) {
                if (r.marks.removeIf(m -> m.id.equals(s(p, "bookmark_id")))) {
                    return ok("The bookmark has been deleted.");
                }
            }
            return err("This bookmark does not exist.");
        }
        Rental r = rental(u, s(p, "rental_id"));
        if (r == null) {
            return err("This audiobook is not in your library.");
        }
        switch (action) {
            case "get_bookmark":
                return ok(r.current == null ? new JSONObject() : o("bookmark", markJson(r.current)));
            case "set_bookmark":
                r.current = mark(p, r);
                return ok("The bookmark has been saved.");
            case "set_manual_bookmark":
                r.marks.add(mark(p, r));
                return ok("The bookmark has been added.");
            case "get_manual_bookmarks":
                JSONArray marks = new JSONArray();
                r.marks.forEach(m -> marks.put(markJson(m)));
                return ok(o("bookmarks", marks));
            default:
                return err("Unknown bookmark request.");
        }
    }

    private Mark mark(Map<String, String> p, Rental r) {
        Mark m = new Mark();
        m.id = id();
        m.rentalId = r.id;
        m.track = s(p, "track_id");
        m.marked = Math.max(0, integer(s(p, "marked"), 0));
        m.description = s(p, "description");
        m.created = System.currentTimeMillis() / 1000;
        return m;
    }

    private JSONObject markJson(Mark m) {
        return o("id", m.id, "rental_id", m.rentalId, "track_id", m.track, "marked", m.marked,
                "created_time", m.created, "description", m.description, "removable", 1);
    }

    private Reply manageWishList(Map<String, String> p, User u) {
        Book b = cat.book(s(p, "id"));
        if (b == null) {
            return err("This audiobook is not available.");
        } else if ("add".equals(s(p, "action"))) {
            if (u.wishList.containsKey(b.id)) {
                return err(b.title + " is already in your Wish List.");
            }
            u.wishList.put(b.id, id());
            return ok(b.title + " has been added to your Wish List.");
        } else if ("remove".equals(s(p, "action"))) {
            return u.wishList.remove(b.id) == null ? err(b.title + " is not in your Wish List.")
                    : ok(b.title + " has been removed from your Wish List.");
        }
        return err("Unknown wish list request.");
    }

    // ---- files ----

    private Reply download(Map<String, String> p, User u) {
        if ("sample".equals(s(p, "action"))) {
            return cat.book(s(p, "id")) == null ? status(404, "No such audiobook")
                    : new Reply(200, "audio/mpeg", files.computeIfAbsent("sample", k -> Media.mp3(SAMPLE_SIZE)));
        }
        Rental r = u == null ? null : rental(u, s(p, "rental_id"));
        if (r == null || !r.book.id.equals(s(p, "book_id"))) {
            return status(u == null ? 403 : 404, "Not in this account's library");
        }
        int index = integer(s(p, "chapter"), 0) - 1;
        if (index < 0 || index >= r.book.chapters.length) {
            return status(404, "No such chapter");
        }
        return new Reply(200, r.book.drm == 1 ? "application/zip" : "audio/mpeg", chapterFile(r.book, index));
    }

    /** A DRM book's chapter is a zip holding "NNN.mp3" under the app's password, others plain mp3. */
    private byte[] chapterFile(Book b, int index) {
        String password = Media.zipPassword();
        String entry = String.format("%03d.mp3", index + 1);
        return files.computeIfAbsent(b.id + "/" + entry + (b.drm == 1 ? "/" + password : ""), k -> {
            byte[] mp3 = Media.mp3(b.chapters[index][1]);
            return b.drm == 1 ? Media.zip(entry, mp3, password) : mp3;
        });
    }

    private Reply jacket(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1).replace(".jpg", "");
        boolean known = "no-jacket".equals(name) || cat.books.stream().anyMatch(b -> b.ean.equals(name));
        return known ? new Reply(200, "image/png", files.computeIfAbsent("jacket", k -> Media.jacket()))
                : status(404, "No such jacket");
    }

    // ---- helpers ----

    private boolean owns(User u, Book b) {
        return u != null && u.rentals.stream().anyMatch(r -> r.book == b);
    }

    private static Rental rental(User u, String id) {
        return u.rentals.stream().filter(r -> r.id.equals(id)).findFirst().orElse(null);
    }

    private String id() {
        return String.valueOf(++lastId);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String s(Map<String, String> p, String key) {
        return p.getOrDefault(key, "");
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).trim();
    }

    private static int integer(String s, int fallback) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static Reply ok(Object response) {
        return json(o("response", response));
    }

    private static Reply err(String message) {
        return json(o("err", new JSONArray().put(message)));
    }

    private static Reply json(JSONObject o) {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status, String message) {
        return new Reply(status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
