package i18n;

/**
 * {@link support.StringResolver} under the name that the contactless flow imports.
 */
public class StringResolver extends support.StringResolver {
}
