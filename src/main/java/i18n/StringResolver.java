package i18n;

/**
 * Chinese or English text by the system language, as {@link support.StringResolver} picks it.
 */
public class StringResolver extends support.StringResolver {
}
