package dev.dralaria.framework.utils.json;

/**
 * A parsed JSON value; JsonParser gives one.
 */
public abstract class Json {
}
