/*
 * Looks for the device account whose name equals accountName among ContactsAPIHandler's accounts
 * and exports the oids into the first match. Failure is signalled only by IOException: either no
 * account matches or exportContacts returns null.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.IOException;

/**
 * Writes contacts into the device account of the given name.
 */
public class GoogleContactsUtil {

    public static void exportContacts(String accountName, String... oids) throws IOException {
        ContactsAPIHandler handler = new ContactsAPIHandler();
        for (Account account : handler.getAccounts()) {
            if (account.name.equals(accountName)) {
                if (handler.exportContacts(ApplicationDelegate.getContext(), account, oids) == null) {
                    throw new IOException("The contacts could not be written to " + accountName);
                }
                return;
            }
        }
        throw new IOException("No account " + accountName);
    }
}
