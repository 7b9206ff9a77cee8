/*
 * Holds HTTP header names as shared string constants. Fields in an interface are implicitly public
 * static final, so the client-version name is public too.
 */
package com.allezo.datahubrecord.datahub;

public interface Headers {

  static final String HEADER_DATAHUB_CLIENT_VERSION = "x-datahub-client-version";

  public static final String DATE = "Date";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String AUTHORIZATION = "Authorization";
  public static final String USER_AGENT = "User-Agent";
}
