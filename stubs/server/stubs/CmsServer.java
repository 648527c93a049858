/*
 * Replacement for the app's CMS (config, session, news, user and image services).
 */
package stubs;

final class CmsServer {

  private CmsServer() {
  }

  static void register() {
  }
}
