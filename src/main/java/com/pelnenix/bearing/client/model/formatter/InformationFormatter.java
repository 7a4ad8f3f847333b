package com.pelnenix.bearing.client.model.formatter;

import com.pelnenix.bearing.client.model.IAddress;
import com.pelnenix.util.StringUtility;

/**
 * This class is responsible for outputting a well formatted String for a given object type.
 */
public class InformationFormatter
{
    /**
     * The address must not be null; its parts may be null or empty.
     */
    public static String formatAddress(IAddress address)
    {
        return formatAddress(address.getAddress(), address.getAddress2(), address.getCity(), address.getState(), address.getZipcode(), address.getCountry());
    }

    /**
     * Attempt to create a properly formatted address String. The formatting is basically...<br>
     * street<br>
     * address2<br>
     * city, state zip<br>
     * country<br>
     * <p/>
     * Line breaks are only added between lines that both have content, and the comma is only
     * included when both city and state are present.
     *
     * @return the properly formatted address.
     */
    private static String formatAddress(String street, String address2, String city, String state, String zipcode, String country)
    {
        boolean hasStreet = !StringUtility.isNullOrEmpty(street);
        boolean hasAddress2 = !StringUtility.isNullOrEmpty(address2);
        boolean hasCity = !StringUtility.isNullOrEmpty(city);
        boolean hasState = !StringUtility.isNullOrEmpty(state);
        boolean hasZip = !StringUtility.isNullOrEmpty(zipcode);
        boolean hasCountry = !StringUtility.isNullOrEmpty(country);

        StringBuilder addressBuilder = new StringBuilder();

        // First set street and address2
        if (hasStreet)
            addressBuilder.append(street);
        if (hasAddress2)
        {
            if (hasStreet)
                addressBuilder.append("\n");
            addressBuilder.append(address2);
        }

        // Append a new line if a street line is set, and we have at least one of the city, state, zip or country fields
        if ((hasStreet || hasAddress2) && (hasCity || hasState || hasZip || hasCountry))
            addressBuilder.append("\n");

        // City and state
        if (hasCity)
            addressBuilder.append(city);
        if (hasState)
        {
            if (hasCity)
                addressBuilder.append(", ");
            addressBuilder.append(state);
        }
        if (hasZip)
        {
            // The zip is spaced off from whichever of city or state precedes it, so "Austin",
            // "TX", "78701" gives "Austin, TX 78701".
            if (hasCity || hasState)
                addressBuilder.append(" ");
            addressBuilder.append(zipcode);
        }

        // Country adds a new line, if any of the previous fields are set
        if (hasCountry)
        {
            if (hasStreet || hasAddress2 || hasCity || hasState || hasZip)
                addressBuilder.append("\n");
            addressBuilder.append(country);
        }

        return addressBuilder.toString();
    }
}
