/*
 * Keeps the set of social networks a post should go to as a list of names with no duplicates.
 * postTo adds or removes a name depending on the flag, and the query methods read the same list.
 */
package com.pelnenix.bearing.client.socialsharing.handlers;

import java.util.ArrayList;
import java.util.List;

public class SocialNetworkSelectionHandler
{

    /**
     * Duplicates are kept out by addNetwork, so each name appears at most once and remove in
     * postTo clears it completely.
     */
    private List<String> socialNetworksSelected = new ArrayList<String>();

    public void postTo(String socialNetwork, boolean shouldPostToNetwork)
    {
        if (shouldPostToNetwork)
            addNetwork(socialNetwork);
        else
            socialNetworksSelected.remove(socialNetwork);
    }

    public void addNetwork(String network)
    {
        // The contains check makes adding twice a no-op; for example, posting "x" true twice still
        // leaves one "x".
        if (!socialNetworksSelected.contains(network))
            socialNetworksSelected.add(network);
    }

    public boolean hasNetworkSelections()
    {
        return socialNetworksSelected.size() > 0;
    }

    public boolean isSocialNetworkEnabled(String socialNetwork)
    {
        return socialNetworksSelected.contains(socialNetwork);
    }

    /**
     * @return the selected items in the list.
     */
    public List<String> getEnabledSocialNetworks()
    {
        // The live list is returned, so a caller that changes it changes this selection.
        return socialNetworksSelected;
    }

    @Override
    public String toString()
    {
        return "social networks selected : " + socialNetworksSelected;
    }
}
