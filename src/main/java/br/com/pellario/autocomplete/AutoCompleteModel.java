/*
 * Keeps the full search data from the inherited getData separate from a short filtered list that
 * Swing list views display. filter empties the displayed list, searches the data for matches and
 * adds each match with an interval-added event, so views only ever show filter results. A match is
 * a case-insensitive prefix of a Map value, a Model field or toString; a leading "%" instead asks
 * for the rest of the text to appear after the first character. The isLoaded flag starts false and
 * is set by endLoad; AutoCompleteField shows a waiting popup and skips filtering until then.
 */
package br.com.pellario.autocomplete;

import br.com.pellario.orm.Model;
import br.com.pellario.swing.ListModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

/**
 * Procura o valor alfanumérico digitado em uma lista.
 *
 * @param <T>
 * @see ListModel
 */
public class AutoCompleteModel<T> extends ListModel<T> {

    /**
     * Limite de resultados apresentados.
     */
    public static int NUM_RESULT_SHOW = 8;

    /**
     * Lista filtrada que é apresentada.
     */
    private List<T> list;

    /**
     * Indica se já carregou a lista.
     */
    private boolean isLoaded = false;

    /**
     * Cria a lista sem termos.
     */
    public AutoCompleteModel() {
        this(new ArrayList<>());
    }

    /**
     * Cria a lista com os termos.
     *
     * @param list lista.
     */
    public AutoCompleteModel(List<T> list) {
        // The given list is copied into a new synchronized ArrayList and becomes the displayed
        // list, not the search data.
        this.list = Collections.synchronizedList(new ArrayList<>(list));
    }

    /**
     * Stays false until endLoad; nothing in this class sets it back to false.
     */
    public boolean isLoaded() {
        return this.isLoaded;
    }

    public void endLoad() {
        this.isLoaded = true;
    }

    /**
     * Adiciona o item aos dados usados nas buscas.
     *
     * @param item
     */
    public void addToSearch(T item) {
        // Only the search data grows; the displayed list and its listeners see the item after the
        // next filter.
        this.getData().add(item);
    }

    /**
     * Adiciona o item na lista.
     *
     * @param item
     */
    @Override
    public void add(T item) {
        super.add(item);
        list.add(item);
        // The event covers only the new last index; with 3 items already shown it reports index 3
        // to 3.
        fireIntervalAdded(this, list.size() - 1, list.size() - 1);
    }

    /**
     * Remove todos os itens da lista.
     */
    @Override
    public void removeAll() {
        // The removal event spans the old indices 0 to size-1, and then a new empty list replaces
        // the old one; an empty list fires nothing.
        if (list != null && !list.isEmpty()) {
            int size = this.list.size() - 1;
            this.fireIntervalRemoved(this, 0, size);
            this.list = Collections.synchronizedList(new ArrayList<>());
        }
    }

    /**
     * Verifica se a lista está vazia.
     *
     * @return
     */
    public boolean isEmpty() {
        return list.isEmpty();
    }

    /**
     * Acessa o tamanho da lista.
     *
     * @return
     */
    @Override
    public int getSize() {
        // Size and elements come from the filtered list, so views show filter results and never
        // the full data.
        return list.size();
    }

    /**
     * Acessa uma linha da lista.
     *
     * @param index linha
     * @return {@link Object}
     */
    @Override
    public T getElementAt(int index) {
        return this.list.get(index);
    }

    /**
     * Filtra a lista definida para ser mostrada na tela.
     *
     * @param value texto procurado.
     * @see Object#toString()
     */
    public void filter(String value) {
        // With 20 data entries starting with "a" and the text "a", the list is emptied and then
        // refilled with 8 sorted matches, firing 8 added events.
        this.removeAll();
        for (T c : this.search(value)) {
            this.add(c);
        }
    }

    /**
     * Retorna uma lista de acordo com o valor identificados.
     *
     * @param value texto procurado.
     * @see Object#toString()
     * @return lista de acordo com o limite
     */
    private List<T> search(String value) {
        // Matches are collected in data order; when fewer than NUM_RESULT_SHOW are found, the
        // result keeps that order unsorted.
        List<T> founds = new ArrayList<>();
        try {
            for (T obj : getData()) {
                if (this.check(obj, value)) {
                    founds.add(obj);
                }
                // Só ordena quando o limite de resultados é atingido
                if (founds.size() == AutoCompleteModel.NUM_RESULT_SHOW) {
                    Collections.sort(founds, new Comparator<T>() {
                        @Override
                        public int compare(T o1, T o2) {
                            if (o1 == null) {
                                return -1;
                            }
                            if (o2 == null) {
                                return 1;
                            }

                            // Compares toString ignoring case, so "beta" sorts before "Gamma".
                            return o1.toString().compareToIgnoreCase(o2.toString());
                        }
                    });
                    return founds;
                }
            }
        } catch (ConcurrentModificationException e) {
            // If the data changes during the loop, the matches found so far are returned unsorted.
            return founds;
        }
        return founds;
    }

    /**
     * Verifica o conteudo do objeto para ser utilizado no filtro.
     *
     * @param obj
     * @param value
     */
    private boolean check(Object obj, String value) {
        // A null object or null text never matches; AutoCompleteField calls filter only when the
        // text is non-empty.
        if (obj == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        boolean check = false;
        if (obj instanceof Map) {
            // In "%" mode the rest of the text must appear at an index above 0: "%ana" matches
            // "Juliana" (index 4) but not "Ana Maria" (index 0), and "%" alone matches nothing
            // because an empty string is found at index 0.
            if (value.substring(0, 1).equalsIgnoreCase("%")) {
                for (Object vl : ((Map) obj).values()) {
                    if (vl != null && vl.toString().toLowerCase().indexOf(value.substring(1).toLowerCase()) > 0) {
                        check = true;
                        break;
                    }
                }
            } else {
                // In prefix mode any single value beginning with the text is enough; "jo" matches
                // a map holding "Joana".
                for (Object vl : ((Map) obj).values()) {
                    if (vl != null && vl.toString().toLowerCase().indexOf(value.toLowerCase()) == 0) {
                        check = true;
                        break;
                    }
                }
            }
        } else if (obj instanceof Model) {
            if (value.substring(0, 1).equalsIgnoreCase("%")) {
                // When the direct superclass is Model or a supertype of it, its private "id" field
                // is checked first; reflection errors are printed and count as no match.
                if (obj.getClass().getSuperclass().isAssignableFrom(Model.class)) {
                    try {
                        Field field = obj.getClass().getSuperclass().getDeclaredField("id");
                        field.setAccessible(true);
                        Object vl = field.get(obj);
                        if (vl != null && vl.toString().toLowerCase().indexOf(value.substring(1).toLowerCase()) > 0) {
                            check = true;
                        }
                    } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                        System.err.println(ex);
                    }
                }
                if (!check) {
                    // getDeclaredFields covers only fields declared in the runtime class itself,
                    // not inherited ones; setAccessible lets private fields be read.
                    for (Field field : obj.getClass().getDeclaredFields()) {
                        field.setAccessible(true);
                        try {
                            Object vl = field.get(obj);
                            if (vl != null && vl.toString().toLowerCase().indexOf(value.substring(1).toLowerCase()) > 0) {
                                check = true;
                                break;
                            }
                        } catch (IllegalArgumentException | IllegalAccessException ex) {
                            System.err.println(ex);
                        }
                    }
                }
            } else {
                if (obj.getClass().getSuperclass().isAssignableFrom(Model.class)) {
                    try {
                        Field field = obj.getClass().getSuperclass().getDeclaredField("id");
                        field.setAccessible(true);
                        Object vl = field.get(obj);
                        if (vl != null && vl.toString().toLowerCase().indexOf(value.toLowerCase()) == 0) {
                            check = true;
                        }
                    } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
                        System.err.println(ex);
                    }
                }
                if (!check) {
                    for (Field field : obj.getClass().getDeclaredFields()) {
                        field.setAccessible(true);
                        try {
                            Object vl = field.get(obj);
                            if (vl != null && vl.toString().toLowerCase().indexOf(value.toLowerCase()) == 0) {
                                check = true;
                                break;
                            }
                        } catch (IllegalArgumentException | IllegalAccessException ex) {
                            System.err.println(ex);
                        }
                    }
                }
            }
        } else {
            // Other objects are matched on toString with the same two modes, and the result is
            // returned at once.
            if (value.substring(0, 1).equalsIgnoreCase("%")) {
                return obj.toString().toLowerCase().indexOf(value.substring(1).toLowerCase()) > 0;
            } else {
                return obj.toString().toLowerCase().indexOf(value.toLowerCase()) == 0;
            }
        }
        return check;
    }

}
