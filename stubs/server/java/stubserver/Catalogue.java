// Stand-in replacement server for the shop backend, not the real backend: the store's catalogue,
// read from stubs/server/catalogue.json, with the book, genre and section queries the pages use.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

final class Catalogue {

    static final class Genre {
        final String id, name, parent, bisac;
        final boolean top;
        final List<Genre> children = new ArrayList<>();

        Genre(JSONObject j) {
            id = j.optString("id");
            name = j.optString("name");
            parent = j.optString("parent", null);
            bisac = j.optString("bisac");
            top = j.optBoolean("top");
        }
    }

    static final class Edition {
        final String id, price, memprice, retail;
        final int minutes;

        Edition(JSONObject j) {
            id = j.optString("id");
            price = j.optString("price");
            memprice = j.optString("memprice");
            retail = j.optString("retail");
            minutes = j.optInt("minutes");
        }
    }

    static final class Book {
        final String id, ean, title, author, narrator, genre, publisher, series, no, synopsis;
        final LocalDate pubdate;
        final double rating;
        final int ratings, rentals, drm;
        final Edition ubr, abr;
        final int[][] chapters;

        Book(JSONObject j) {
            id = j.optString("id");
            ean = j.optString("ean");
            title = j.optString("title");
            author = j.optString("author");
            narrator = j.optString("narrator");
            genre = j.optString("genre");
            publisher = j.optString("publisher");
            series = j.optString("series");
            no = j.optString("no");
            synopsis = j.optString("synopsis");
            pubdate = LocalDate.parse(j.optString("pubdate"));
            rating = j.optDouble("rating", 0);
            ratings = j.optInt("ratings");
            rentals = j.optInt("rentals");
            drm = j.optInt("drm");
            ubr = j.has("ubr") ? new Edition(j.optJSONObject("ubr")) : null;
            abr = j.has("abr") ? new Edition(j.optJSONObject("abr")) : null;
            JSONArray list = j.optJSONArray("chapters");
            chapters = new int[list.length()][];
            for (int i = 0; i < chapters.length; i++) {
                chapters[i] = new int[] {list.optJSONArray(i).optInt(0), list.optJSONArray(i).optInt(1)};
            }
        }

        Edition main() {
            return ubr != null ? ubr : abr;
        }

        boolean isFree() {
            return "0.00".equals(main().price);
        }

        boolean isPublished() {
            return pubdate.isBefore(LocalDate.now());
        }

        int runtime() {
            return Arrays.stream(chapters).mapToInt(c -> c[0]).sum();
        }
    }

    final JSONObject data;
    final Map<String, String> authors = new LinkedHashMap<>(), narrators = new HashMap<>();
    final Map<String, Genre> genres = new LinkedHashMap<>();
    final List<Book> books = new ArrayList<>();
    private final Map<String, Book> byAnyId = new HashMap<>();

    Catalogue(String json) throws JSONException {
        data = new JSONObject(json);
        names(data.optJSONArray("authors"), authors);
        names(data.optJSONArray("narrators"), narrators);
        for (JSONObject j : objects(data.optJSONArray("genres"))) {
            genres.put(j.optString("id"), new Genre(j));
        }
        for (Genre g : genres.values()) {
            if (g.parent != null) {
                genres.get(g.parent).children.add(g);
            }
        }
        for (JSONObject j : objects(data.optJSONArray("books"))) {
            Book b = new Book(j);
            books.add(b);
            byAnyId.put(b.id, b);
            for (Edition e : new Edition[] {b.ubr, b.abr}) {
                if (e != null) {
                    byAnyId.put(e.id, b);
                }
            }
        }
    }

    /** A book by its own id or by the id of either edition. */
    Book book(String anyId) {
        return byAnyId.get(anyId);
    }

    List<Book> books(Collection<String> ids) {
        return ids.stream().map(byAnyId::get).collect(Collectors.toList());
    }

    boolean inGenre(Book b, String genreId) {
        for (Genre g = genres.get(b.genre); g != null; g = g.parent == null ? null : genres.get(g.parent)) {
            if (g.id.equals(genreId)) {
                return true;
            }
        }
        return false;
    }

    /** "1" for fiction, "2" for non-fiction: the top of the genre's tree. */
    String top(String genreId) {
        Genre g = genres.get(genreId);
        while (g.parent != null) {
            g = genres.get(g.parent);
        }
        return g.id;
    }

    String longname(Genre g) {
        Genre parent = g.parent == null ? null : genres.get(g.parent);
        return parent == null || parent.parent == null ? g.name : parent.name + " / " + g.name;
    }

    JSONObject section(String id) {
        for (JSONObject s : objects(data.optJSONArray("sections"))) {
            if (s.optString("id").equals(id)) {
                return s;
            }
        }
        return null;
    }

    JSONObject freeCategory(String id) {
        for (JSONObject c : objects(data.optJSONArray("free"))) {
            if (c.optString("id").equalsIgnoreCase(id)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The books a section, genre or free category id stands for: a section's own list, its genre's
     * tree, the free books for "free", or else every published paid book.
     */
    List<Book> scope(String id) {
        JSONObject section = section(id);
        String genre = section != null ? section.optString("genre", null) : genres.containsKey(id) ? id : null;
        if (section != null && section.has("books")) {
            return books(strings(section.optJSONArray("books")));
        } else if (genre != null) {
            return books.stream().filter(b -> inGenre(b, genre)).collect(Collectors.toList());
        } else if ("free".equalsIgnoreCase(id)) {
            return books.stream().filter(Book::isFree).collect(Collectors.toList());
        } else if (freeCategory(id) != null) {
            return books(strings(freeCategory(id).optJSONArray("books")));
        }
        return books.stream().filter(b -> b.isPublished() && !b.isFree()).collect(Collectors.toList());
    }

    /** A Solr-like sort: comma-separated "field [asc|desc]" keys, e.g. "pubdate desc, title". */
    Comparator<Book> sort(String spec) {
        Comparator<Book> result = (x, y) -> 0;
        for (String key : spec.split(",")) {
            String[] parts = key.trim().split("\\s+");
            Comparator<Book> c;
            // Unlike Solr, which rejects a sort key that has no asc or desc and a field it does
            // not know, this stub sorts a bare field ascending and orders by lower-cased title any
            // field not listed below.
            switch (parts[0]) {
                case "number_of_rentals":
                case "bestseller_rank":
                    c = Comparator.comparingInt(b -> b.rentals);
                    break;
                case "pubdate":
                    c = Comparator.comparing(b -> b.pubdate);
                    break;
                case "rating_average":
                    c = Comparator.comparingDouble(b -> b.rating);
                    break;
                case "runtime":
                    c = Comparator.comparingInt(Book::runtime);
                    break;
                case "price":
                    c = Comparator.comparingDouble(b -> Double.parseDouble(b.main().price));
                    break;
                case "author":
                    c = Comparator.comparing(b -> authors.get(b.author));
                    break;
                case "id":
                    c = Comparator.comparing(b -> b.id);
                    break;
                default:
                    c = Comparator.comparing(b -> b.title.toLowerCase(Locale.ROOT));
            }
            result = result.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        return result.thenComparing(b -> b.title);
    }

    JSONObject bookJson(Book b, boolean owned) {
        Genre g = genres.get(b.genre);
        String narrator = narrators.get(b.narrator);
        JSONObject o = o("id", b.id, "book_id", b.id, "bookId", b.id, "ean", b.ean, "title", b.title,
                "subtitle", "", "author", authors.get(b.author), "narrator", narrator,
                "imprint", b.publisher, "publisher", b.publisher, "series", b.series, "nowithinseries", b.no,
                "synopsis", b.synopsis, "genre_id", g.id, "all_genres", new JSONArray().put(g.name),
                "display_genre", g.name, "bisac_subj", g.bisac, "lang", "English", "drm", b.drm,
                "free_flag", b.isFree() ? 1 : 0, "pubdate", b.pubdate.toString(),
                "published_string", b.pubdate.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")),
                "rating_average", b.rating, "num_ratings", b.ratings, "number_of_rentals", b.rentals,
                "price", b.main().price, "memprice", b.main().memprice, "audio_length", b.runtime(),
                "abr", b.abr != null ? "1" : "0", "owned", owned);
        edition(o, "ubr_", b.ubr, "Unabridged: " + hours(b.runtime() / 60), narrator);
        edition(o, "abr_", b.abr, b.abr == null ? "" : "Abridged: " + hours(b.abr.minutes), narrator);
        return o;
    }

    private static void edition(JSONObject o, String prefix, Edition e, String length, String narrator) {
        put(o, prefix + "id", e == null ? "0" : e.id);
        put(o, prefix + "price", e == null ? "" : e.price);
        put(o, prefix + "memprice", e == null ? "" : e.memprice);
        put(o, prefix + "retail", e == null ? "" : e.retail);
        put(o, prefix + "length", e == null ? "" : length);
        put(o, prefix + "narrator", e == null ? "" : narrator);
    }

    private static String hours(int minutes) {
        return minutes < 60 ? minutes + " mins" : (minutes / 60) + (minutes < 120 ? " hr " : " hrs ") + (minutes % 60) + " mins";
    }

    JSONObject genreJson(Genre g) {
        List<Book> list = scope(g.id);
        JSONArray jackets = new JSONArray();
        list.stream().limit(3).forEach(b -> jackets.put(b.ean));
        return o("id", g.id, "name", g.name, "longname", longname(g), "genre_id", g.id, "bisac_subj", g.bisac,
                "numbooks", list.size(), "has_subgenre", g.children.isEmpty() ? 0 : 1, "general", 0, "list", "",
                "jackets", jackets);
    }

    // ---- small JSON helpers (this org.json declares JSONException as checked) ----

    static JSONObject o(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static void names(JSONArray array, Map<String, String> into) {
        for (JSONObject j : objects(array)) {
            into.put(j.optString("id"), j.optString("name"));
        }
    }
}
