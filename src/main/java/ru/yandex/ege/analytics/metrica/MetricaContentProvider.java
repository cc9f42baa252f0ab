/*
 * Subclasses the Metrica library's content provider without adding or overriding anything.
 */
package ru.yandex.ege.analytics.metrica;

public class MetricaContentProvider extends com.yandex.metrica.MetricaContentProvider {
}
