package com.quarofen.stackpile.config;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Configuration descriptor for StackPile.
 */
public class StackPileConfiguration {

    /**
     * Starts empty, and while it is empty isHostAllowed returns false for every host.
     */
    private List<String> _allowedHosts = new ArrayList<String>();

    /**
     * Stays 0 until setSetupDisplayTime is called.
     */
    private int _setupDisplayTime = 0;

    private boolean _allowResources;
    private boolean _tapSetupToClose;

    private String _headingLocation;
    private String _footerLocation;
    private String _leftMenuLocation;
    private String _rightMenuLocation;
    private String _topMenuLocation;
    private String _landingLocation;
    private String _localHeadingAlternative;
    private String _localMenuAlternative;
    private String _setupResource;
    private String _startupErrorResource;
    private String _loadErrorResource;

    /**
     * Return whether other resources may be loaded.
     *
     * @return {@code true} if other resources may be loaded.
     */
    public boolean isAllowResources() {
        return _allowResources;
    }

    /**
     * Sets whether other resources may be loaded.
     *
     * @param allow {@code true} if other resources may be loaded.
     */
    public void setAllowResources(boolean allow) {
        _allowResources = allow;
    }

    /**
     * Allows a host to be opened by another source.
     *
     * @param host Host name
     */
    public void allowHost(String host) {
        // Duplicates are kept, so the same host can be in the list more than once.
        _allowedHosts.add(host);
    }

    /**
     * Removes a host from the list of allowed hosts.
     *
     * @param host Host name
     */
    public void banHost(String host) {
        // List.remove(Object) removes only the first equal entry. A host added twice is still
        // allowed after one ban.
        _allowedHosts.remove(host);
    }

    /**
     * Checks whether a host can be loaded. If the list of allowed hosts is empty, no host is allowed.
     *
     * @param host Host name
     * @return {@code true} if permitted.
     */
    public boolean isHostAllowed(String host) {
        // Matching is by exact host. An entry "abc" does not allow "abcd" or "abc.example".
        boolean result = false;
        if (_allowedHosts.size() > 0) {
            for (String allowed : _allowedHosts) {
                // StringUtils.equals accepts null, so a null host never matches a non-null
                // entry. The loop does not stop at the first match; result simply stays true.
                if (StringUtils.equals(host, allowed)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns the live list, not a copy. Changes made through it affect allowHost, banHost and
     * isHostAllowed.
     */
    public List<String> getAllowedHosts() {
        return _allowedHosts;
    }

    public void setAllowedHosts(List<String> allowedHosts) {
        // Keeps the caller's list itself, so later allowHost and banHost calls change that list.
        // With null, allowHost, banHost and isHostAllowed throw NullPointerException. With an
        // unmodifiable list, allowHost and banHost throw.
        this._allowedHosts = allowedHosts;
    }

    /**
     * Header URL.
     *
     * @return The heading URL.
     */
    public String getHeadingLocation() {
        return _headingLocation;
    }

    public void setHeadingLocation(String headingLocation) {
        _headingLocation = headingLocation;
    }

    /**
     * Returns the footer URL.
     *
     * @return The footer URL.
     */
    public String getFooterLocation() {
        return _footerLocation;
    }

    public void setFooterLocation(String footerLocation) {
        _footerLocation = footerLocation;
    }

    /**
     * Returns the left menu URL. These can be any resource.
     *
     * @return The menu URL.
     */
    public String getLeftMenuLocation() {
        return _leftMenuLocation;
    }

    public void setLeftMenuLocation(String leftMenuLocation) {
        _leftMenuLocation = leftMenuLocation;
    }

    /**
     * Returns the right menu URL. These can be any resource.
     *
     * @return The menu URL.
     */
    public String getRightMenuLocation() {
        return _rightMenuLocation;
    }

    public void setRightMenuLocation(String rightMenuLocation) {
        _rightMenuLocation = rightMenuLocation;
    }

    /**
     * Returns the top menu URL. These can be any resource.
     *
     * @return The menu URL.
     */
    public String getTopMenuLocation() {
        return _topMenuLocation;
    }

    public void setTopMenuLocation(String topMenuLocation) {
        _topMenuLocation = topMenuLocation;
    }

    /**
     * Gives a URL that starts the entire sequence.
     *
     * @return URL to use first.
     */
    public String getLandingLocation() {
        return _landingLocation;
    }

    public void setLandingLocation(String landingLocation) {
        _landingLocation = landingLocation;
    }

    /**
     * Gets a local heading alternative.
     *
     * @return A heading alternative.
     */
    public String getLocalHeadingAlternative() {
        return _localHeadingAlternative;
    }

    public void setLocalHeadingAlternative(String headingAlternative) {
        _localHeadingAlternative = headingAlternative;
    }

    /**
     * Gets a local menu alternative.
     *
     * @return A menu alternative.
     */
    public String getLocalMenuAlternative() {
        return _localMenuAlternative;
    }

    public void setLocalMenuAlternative(String menuAlternative) {
        _localMenuAlternative = menuAlternative;
    }

    /**
     * The resource to display during the setup phase.
     *
     * @return The setup resource.
     */
    public String getSetupResource() {
        return _setupResource;
    }

    public void setSetupResource(String setupResource) {
        _setupResource = setupResource;
    }

    /**
     * Gets the error page used when the startup fails.
     *
     * @return Error page.
     */
    public String getStartupErrorResource() {
        return _startupErrorResource;
    }

    public void setStartupErrorResource(String startupErrorResource) {
        _startupErrorResource = startupErrorResource;
    }

    /**
     * Gets the error page used when loading a page fails.
     *
     * @return Error page.
     */
    public String getLoadErrorResource() {
        return _loadErrorResource;
    }

    public void setLoadErrorResource(String loadErrorResource) {
        _loadErrorResource = loadErrorResource;
    }

    /**
     * Gets the display time of the setup screen.
     *
     * @return Setup display time.
     */
    public int getSetupDisplayTime() {
        return _setupDisplayTime;
    }

    public void setSetupDisplayTime(int setupDisplayTime) {
        _setupDisplayTime = setupDisplayTime;
    }

    /**
     * Returns whether you can click on the setup screen to close it.
     *
     * @return Can be close when click on the setup screen.
     */
    public boolean isTapSetupToClose() {
        return _tapSetupToClose;
    }

    public void setTapSetupToClose(boolean tapSetupToClose) {
        this._tapSetupToClose = tapSetupToClose;
    }

}
