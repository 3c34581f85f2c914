/*
 * Plain data for one media item: where to play it from, a link, a title, texts for a dialog, and
 * whether seeking is allowed. KMMediaPlayerActivity parses a JSON list of these from an intent
 * extra and hands it to the controller's playQueue.
 */
package com.quarofen.core.mediaplayer;

/**
 * Holds the items of the JSON list passed in EXTRA_MEDIA_PLAYER_OBJECTS. Fields are read through
 * QuarofenGsonNamingStrategy, so renaming a field changes which JSON key it reads.
 */
public class KMMediaObject {

  /**
   * Starts as true, so a JSON item without this key still allows seeking, since Gson builds the
   * object through the implicit no-argument constructor, which runs this initializer.
   */
  private boolean _allowSeeking = true;

  /**
   * These strings stay null whenever the JSON item omits their keys, so readers of the getters
   * must handle null.
   */
  private String _dialogCancel;
  private String _dialogConfirm;
  private String _dialogMessage;
  private String _dialogTitle;
  private String _link;
  private String _location;
  private String _title;


  //------------------------------------------------ PUBLIC METHODS -------------------------------------------------------

  public String getLocation() {
    return _location;
  }

  public void setLocation(String value) {
    _location = value;
  }

  public String getLink() {
    return _link;
  }

  public void setLink(String value) {
    _link = value;
  }

  public String getDialogTitle() {
    return _dialogTitle;
  }

  public void setDialogTitle(String value) {
    _dialogTitle = value;
  }

  public String getDialogMessage() {
    return _dialogMessage;
  }

  public void setDialogMessage(String value) {
    _dialogMessage = value;
  }

  public boolean isAllowSeeking() {
    return _allowSeeking;
  }

  public void setAllowSeeking(boolean value) {
    _allowSeeking = value;
  }

  public String getDialogCancel() {
    return _dialogCancel;
  }

  public void setDialogCancel(String value) {
    _dialogCancel = value;
  }

  public String getDialogConfirm() {
    return _dialogConfirm;
  }

  public void setDialogConfirm(String value) {
    _dialogConfirm = value;
  }

  public String getTitle() {
    return _title;
  }

  public void setTitle(String value) {
    _title = value;
  }

}
