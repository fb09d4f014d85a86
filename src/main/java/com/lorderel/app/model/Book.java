/*
 * A book record with its title, author, rating and a set of price fields is parsed from JSON,
 * either one object at a time or a whole array into a list. Every field is public and set once in
 * the constructor, and implementing Serializable lets instances go through Java serialization.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {

    public String id;
    public String title;
    public String ean;
    public String author;
    /**
     * Kept as a float, although the other numeric values in this class are doubles.
     */
    public float rating_average;
    public String ubr_id;
    public double abr_price;
    public double abr_memprice;
    public double ubr_price;
    public double ubr_memprice;
    public String synopsis;
    public double google_ubr_price;
    public double google_price;
    public double ubr_retail;
    public double abr_retail;
    public double memprice;
    public double clubmemprice;
    public double price;
    /**
     * Read with optInt, so a fractional value such as 1.5 is truncated to 1 by org.json's
     * coercion.
     */
    public int membership_status;
    public double fiftyPrice;

	/**
	 * Each key falls back to "" or 0 when missing or, for numbers, not convertible; a null
	 * jsonBook leaves strings null and numbers 0. rating_average is read as a double and narrowed
	 * to a float.
	 */
	public Book(JSONObject jsonBook) {
		if (jsonBook != null) {
            id = jsonBook.optString("id", "");
            title = jsonBook.optString("title", "");
            ean = jsonBook.optString("ean", "");
            author = jsonBook.optString("author", "");
            rating_average = (float) jsonBook.optDouble("rating_average", 0f);
            ubr_id = jsonBook.optString("ubr_id", "");
            abr_price = jsonBook.optDouble("abr_price", 0);
            abr_memprice = jsonBook.optDouble("abr_memprice", 0);
            ubr_price = jsonBook.optDouble("ubr_price", 0);
            ubr_memprice = jsonBook.optDouble("ubr_memprice", 0);
            synopsis = jsonBook.optString("synopsis", "");
            google_ubr_price = jsonBook.optDouble("google_ubr_price", 0);
            google_price = jsonBook.optDouble("google_price", 0);
		    // The JSON key "50price" starts with a digit, which a Java identifier cannot, so its
		    // value is stored in fiftyPrice.
		    this.fiftyPrice = jsonBook.optDouble("50price", 0);
            ubr_retail = jsonBook.optDouble("ubr_retail", 0);
            abr_retail = jsonBook.optDouble("abr_retail", 0);
            memprice = jsonBook.optDouble("memprice", 0);
            clubmemprice = jsonBook.optDouble("clubmemprice", 0);
            price = jsonBook.optDouble("price", 0);
            membership_status = jsonBook.optInt("membership_status", 0);
		}
	}

	/**
	 * A null array gives an empty list. An element that is not a JSON object is skipped after its
	 * stack trace prints, so list positions may not match array indexes.
	 */
	public static List<Book> getBooks(JSONArray booksArray) {
		List<Book> books = new ArrayList<Book>();
		Book book;
		if (booksArray != null) {
			for (int i = 0; i < booksArray.length(); i++) {
				try {
					book = new Book(booksArray.getJSONObject(i));
					books.add(book);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return books;
	}

    @Override
    public String toString() {
        return "Book{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", ean='" + ean + '\'' +
                ", author='" + author + '\'' +
                ", rating_average=" + rating_average +
                ", ubr_id='" + ubr_id + '\'' +
                ", abr_price=" + abr_price +
                ", abr_memprice=" + abr_memprice +
                ", ubr_price=" + ubr_price +
                ", ubr_memprice=" + ubr_memprice +
                ", synopsis='" + synopsis + '\'' +
                ", google_ubr_price=" + google_ubr_price +
                ", google_price=" + google_price +
                ", ubr_retail=" + ubr_retail +
                ", abr_retail=" + abr_retail +
                ", memprice=" + memprice +
                ", clubmemprice=" + clubmemprice +
                ", price=" + price +
                ", membership_status=" + membership_status +
                '}';
    }
}
