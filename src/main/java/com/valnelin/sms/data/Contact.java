/*
 * Conversation contact with an id, a sorted set of addresses, a primary address, a title and
 * hidden and blocked flags. Every constructor chains down to the id constructor, and the address
 * constructor then adds its argument through addAddress. Equality and hashing use the id when both
 * sides are saved and the primary address otherwise, while ordering uses only the title.
 */
package com.valnelin.sms.data;

import app.lazy.OrderedSeq;
import app.lazy.Seqs;

import java.util.Collection;
import java.util.TreeSet;

/**
 * Natural order is by title, ignoring case. A null title on either side throws
 * NullPointerException.
 */
public final class Contact implements Comparable {

    /**
     * Comparable is raw, so an argument that is not a Contact throws ClassCastException at the
     * cast.
     */
    @Override
    public final int compareTo(Object obj) {
        return compareTitle((Contact) obj);
    }

    public long id;
    /**
     * The TreeSet keeps addresses sorted and unique. Adding null throws NullPointerException.
     */
    private final Collection<String> addresses = new TreeSet<>();

    public String address;
    public String title;
    public boolean hidden;
    public boolean blocked;

    public Contact(long id) {
        this.id = id;
    }

    /**
     * The default id of -1 makes isSaved false and sends equals to the address comparison.
     */
    public Contact() {
        this(-1);
    }

    /**
     * Passing through the (id, title) constructor makes the address the title as well.
     */
    public Contact(String address) {
        this(-1, address);
        // Example: new Contact("555") gives id -1, title "555", primary address "555" and one
        // stored address.
        addAddress(address);
    }

    public Contact(long id, String title) {
        this(id);
        this.title = title;
    }

    /**
     * The first address added becomes the primary address. Later adds never replace it.
     */
    public final void addAddress(String address) {
        // The set drops duplicates, so getAddressCount counts distinct addresses.
        addresses.add(address);
        if (this.address == null) { this.address = address; }
    }

    public final int getAddressCount() {
        return addresses.size();
    }

    public final OrderedSeq<String> getAddresses() {
        return Seqs.of(addresses).toOrdered();
    }

    /**
     * Ids of zero or below mean not yet saved, and -1 is the default.
     */
    public final boolean isSaved() {
        return id > 0;
    }

    @Override
    public final String toString() {
        return title;
    }

    public final int compareTitle(Contact contact) {
        // Example: titles "bob" and "Bob" compare as 0, while equals for the same two contacts can
        // still be false.
        return title.compareToIgnoreCase(contact.title);
    }

    @Override
    public final boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Contact) {
            Contact conversation = (Contact) o;
            // Two saved conversations compare by id. Otherwise the comparison uses the primary
            // address, and a null address is never equal.
            if (id > 0 && conversation.id > 0) {
                // Example: two contacts with id 7 are equal even if their addresses differ.
                result = id == conversation.id;
            } else {
                result = address != null && address.equals(conversation.address);
            }
        }
        return result;
    }

    @Override
    public final int hashCode() {
        // Conversations hash the primary address, which unsaved ones compare by. Saved ones
        // without an address hash the id truncated to int.
        return address != null ? address.hashCode() : (int) id;
    }
}
