/*
 * The six address fields that any addressable record exposes for formatting as a postal address.
 */
package com.pelnenix.bearing.client.model;

/**
 * A postal address, formatted by InformationFormatter.formatAddress.
 */
public interface IAddress {

    String getAddress();

    String getAddress2();

    String getCity();

    String getState();

    String getZipcode();

    String getCountry();
}
