/*
 * Shows one month's sales and per-product totals side by side, and prints either list on a Daruma
 * printer. The constructor stores the date and builds the whole UI once through initUI. initUI
 * loads both table models from Controller and appends a TOTAL row to the sales model. Only after
 * both loads succeed does it add the tables and the two print buttons. Both buttons share this
 * panel as listener, and actionPerformed tells them apart by action command. Printing reads rows
 * back from the built tables, so the TOTAL row is printed too.
 */
package br.com.pellario.nfe.view;

import br.com.pellario.Daruma;
import br.com.pellario.Utils;
import br.com.pellario.nfe.Controller;
import br.com.pellario.swing.Image;
import br.com.pellario.swing.OptionPane;
import br.com.pellario.table.Table;
import br.com.pellario.table.TableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class VendasPanel extends JPanel implements ActionListener{
    /**
     * Each label is also its button's action command, since a JButton without an explicit command
     * reports its text. actionPerformed switches on these same constants, so renaming a label
     * keeps both sides matched.
     */
    private static final String LABEL_IMPRIMIR_VENDAS = "Imprimir vendas";
    private static final String LABEL_IMPRIMIR_PRODUTOS = "Imprimir produtos";
    /**
     * Both tables stay null if loading fails in initUI, because they are assigned only after both
     * Controller calls and the sum succeed.
     */
    private Table tableVendas;
    private Table tableNCM;
    /**
     * Final and set once in the constructor. It is passed to both Controller queries and supplies
     * the month and year in each printed heading.
     */
    private final Calendar dt;

    /**
     * Loads the data and builds the UI immediately, so Controller is queried, and any error dialog
     * is shown, while the panel is being constructed.
     */
    public VendasPanel(Calendar date) {
        super(new BorderLayout());
        this.dt = date;
        initUI();
    }
    
    private void initUI() {
        // Sums column 1 of every sales row. It stays 0 for an empty model, and the table then
        // shows only a TOTAL row of 0.
        double total = 0;
        TableModel modelVendas;
        TableModel modelNCM;
        try{
            modelVendas = Controller.getVendas(dt);
            for(int i=0; i < modelVendas.getRowCount(); i++){
                // Each cell must be a Number; a null or non-numeric cell throws, and the exception
                // lands in the catch below. Example: rows worth 100.5 and 49.5 give a total of
                // 150.0.
                total = total + ((Number)modelVendas.getValueAt(i, 1)).doubleValue();
            }
            // Added after the loop so the TOTAL row is not summed into itself. It becomes the last
            // row, which the sales print loop relies on to place its separator.
            modelVendas.addRow(new Object[]{"TOTAL", total});

            modelNCM = Controller.getSaidaNCM(dt);
        }catch(Exception ex){
            // Any failure in either query or in the sum shows the error and returns before
            // anything is added. The panel is left blank with no buttons, so neither print handler
            // can be reached with null tables.
            OptionPane.error(ex);
            return;
        }
        tableVendas = new Table(modelVendas);
        tableNCM = new Table(modelNCM);
        
        JPanel pVendas = new JPanel(new BorderLayout());
        pVendas.setBorder(BorderFactory.createTitledBorder("Vendas"));
        pVendas.add(new JScrollPane(tableVendas));
        
        JPanel pNCM = new JPanel(new BorderLayout());
        pNCM.setBorder(BorderFactory.createTitledBorder("Produtos"));
        pNCM.add(new JScrollPane(tableNCM));
        
        // Puts sales on the left and products on the right, with the divider starting 400 pixels
        // from the left edge.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        split.setDividerLocation(400);
        split.add(pVendas);
        split.add(pNCM);
        add(split, BorderLayout.CENTER);
        
        // The button row is right-aligned and later placed at the top of the panel (NORTH).
        JPanel pButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton button = new JButton(LABEL_IMPRIMIR_VENDAS, Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxctMtK0eoEAAAiKSURBVFjDpZdrbBzVFcd/M3NnZndnvV7Hz/i5dpzEVFUSRzWRSdQPBUWFIgFNaWlEQ0WVSHyI1A8gpAraSG2lqqhfqiipTFsgJSISar+AojxEUes8hMEmgTh+xDhxYsfxZne9Xq93Z+fZD7YHGygoyZXO7p3V3fv/n/8959wzEncxHn74z7H5+YWtiqJ+N5ezDn/88a9uc5dD+qYFzz77t7Js1u4Mh8V2IZQHSyV7vWFo+n331WvxeCT+1lsfXs5mhzr7+3vsuyEgVj48//wRw7ZFpyQpD6iq8qBp2htDIS3U1VWttm+oq2hbVy2trYsjyyDLoEgQDqutBw8WXwJ+c08KvPDCP7fattN///2JTEuiuqKhaY20prIc3wfPBx8WPySQpEVwRQZJ8nl455+up1IL6wcHD1h3SkBenrzyyq6BSET7z5atifimzlapvKKckgNFG4rWktlgWktmL5rtSjz5422Vtu3uuRsF5JUPuZy5+43Xzt5eML1VYMvzZSLL4KUl+/6jnUY4rO29ZwIHD/70ZrFov/HRh1edZeCi9Tl44PmKecmGsvIokiw3wgH5nggAZLPmH0+8M5AKgFYewUpgZ9HyCybDw0Ns3uyW79uXOrN///4j95yGv9j35rtPPfvID8qrKnBc8DzwlhbPZ2dI3xondfMzCrkZKiuiNDU1UVVVhWEYvPfee/7Q0NAmIO953mxPT8/cHRP44ZN/+cmO733n71se+HYkeWuC5NQYmelxBAs0N9XT3t5OIpFAVVXS6TS2bQd269Ytrly5gmEYmKZJMpmcTKVSRyVJOtTT03P9Gwns3bt3CyjPCxF5qq2tXmlra6W9vZ1169ZhGAa5XI5MJkOhUMCyLHzfB0BRFCRpcTvHcfA8L9gznU7T19dn3bhx43f19fW/P3DggPd/Cezbt+/Qnj17nuvs7CQSiQBgmiaZTIa5uTk8z0MIgaIoAajneTiOg2VZ2La9ClxRFHRdR9d1PvnkE06dOvVOKpV64u2333YBlC8S6OrqWmhubv55VVUVpmkyPT2NaZoIIYjFYsRiMVRVRdM0fN/HsixM06RYLOI4TqCIEIJwOIxhGBiGgRCChoYGysrKNk5MTEQHBgZOrVJg7969uwzD+GVjY+P2WCwm1dbWsm3bNqqrqwPPfN/Hdd1AEdM0vxQ/mqYFHquq+pWBd+zYMW9sbGz94cOHx5Ul8F+3tbUdfuihh5qbm5uleDyO53lcuHCBmZkZ1q9fD4DrujiOw/T0NLa9+u7RdT3wNhQKoSifiytJErquE4lEiEajJBIJ6eTJk+mLFy/+V+zfv1+PGMZLO3fuDM5xWcKamhoymQxHjhzhmWeewXEcCoUCrusuFhFZDrzVdR1Z/rysqKoa/C6EIJvNBhljWRau694PIAqFgtHU1KSWxWJYloW8AgAgEongeR5Hjx7l6aefJp/PYxgGmqYFthxsmqYF8SHLMrlcjqmpKSzLWvUfAN/3DUARiqKYtm0jhMDzPDRdx/M8PM/Dtu1Avvn5eXp7e+nu7kYIgaZpCCFQVRUhROC9ZVlcvXqVQqGApmlEo1FCodDqHmBxfQRQ5Z6enoLjOMiKghBi0ZbkWxlEoVCIsbExstkslZWVlJeXB17JsszU1BT9/f1cunQJIQSVlZWUlZUFtWHl8H0fVVVDgCKW8nxBEcLwfR/huqiqiuM4hEIhisVisImiKPT29rJr1y4A5ubmGB8fx7IsKioqqK+vD9Lwi8PzPPL5fKCooigaIAmAUqlkFQsFQw+FUIRYRUIIEQQmQCaT4cSJE0FNSCQSQfVzHOdLwIVCIagj4XA4UDUUCkUAsUwgn7x9uyI7O0s0GqWurg6hqqiOE6TTSim3bdtGWVlZAPrFlPR9n0wmg+u6RKNRMpkMAwMDOI7D7t27l9NWB2QBYNt2dv3GjU2+55FKJhkZGcF1HNbW139lMVmZJStHPp8nm80ihEDXdUZHR+nv7yedTgPQ0NDAEh6SJKkBAd/3iz4gC0FFVRVbYjGKxSKjIyOkUylcxyEcDq+6bFae7eTkJKVSiXA4jCzLXLlyhYmJCUzTRJIkotEopVKJUqnE2bNnOXfuXG5wcPCvwRFIkmQiSSiKgreUjrqus2HjRgqNjXx68SLJZDLIBtd1mZub4/r160iSRE1NDclkkomJCfL5PKZpUl5eTigUolQqoes68XictWvXkkwmicfjsZaWlid27979r+W2/PqV4WG+tWkTQgh838f3fYTnEQqHWbNmTRCMs7OzjI6O0tLSQkdHB67rks1mKZVKwaUDEA6HiUQi6LqO7/s4joPruliWhaZpSJJ0NR6PT4ulwvDca6++OlpTW/vio489ZrRv2IBQ1aAgVaxZQy6XQ5IkysrKSCQSNDU1BUfhui7pdDrwMhKJBPfG8ncymaSvr4/h4eG+wcHBN/r7+weBkgA4dOhQHvhtV1fX65+Njb2UaG392fcfeSTcvmEDqqZRWVPD1ORkEO2u667KClmWSSaT1NbWBv2Boij4vs+NGzc4f/48Q0NDH42MjBzp6+v7FLi+ZM6qfuDmzZu5y5cvv1syzWNXx8djw5cvdxjRqKiqrl5sWGdn8TyPxsZGKisrA4Xm5+fJ5XKUl5cjSRKSJDExMcHx48c5ffr0wPnz5/9w/PjxN6empvqBS0CaxTbz698Nu7u7O5qbm19ubGz8Uff27VqxUMAsFunu7qajo4NUKsXJkyc5c+bMZKlUSjU2Nm5OJBLS1NQU4+PjF0dHR1//4IMPLgCTSx5bd/xyulR4NrW2tr5cVVX1eF1dnejq6mJmZobe3t7Ja9eu/eP999//t+M4tzZv3hxvbm5+PJ1O3zx37tzHS8ATXwV8RwSW1+7YsWNrQ0PDi6qqJmZmZk4vAc8A14D8ij3jwMLXAS+P/wFbaEVOGZb8ywAAAABJRU5ErkJggg==", 24));
        button.addActionListener(this);
        pButton.add(button);

        button = new JButton(LABEL_IMPRIMIR_PRODUTOS, Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxctMtK0eoEAAAiKSURBVFjDpZdrbBzVFcd/M3NnZndnvV7Hz/i5dpzEVFUSRzWRSdQPBUWFIgFNaWlEQ0WVSHyI1A8gpAraSG2lqqhfqiipTFsgJSISar+AojxEUes8hMEmgTh+xDhxYsfxZne9Xq93Z+fZD7YHGygoyZXO7p3V3fv/n/8959wzEncxHn74z7H5+YWtiqJ+N5ezDn/88a9uc5dD+qYFzz77t7Js1u4Mh8V2IZQHSyV7vWFo+n331WvxeCT+1lsfXs5mhzr7+3vsuyEgVj48//wRw7ZFpyQpD6iq8qBp2htDIS3U1VWttm+oq2hbVy2trYsjyyDLoEgQDqutBw8WXwJ+c08KvPDCP7fattN///2JTEuiuqKhaY20prIc3wfPBx8WPySQpEVwRQZJ8nl455+up1IL6wcHD1h3SkBenrzyyq6BSET7z5atifimzlapvKKckgNFG4rWktlgWktmL5rtSjz5422Vtu3uuRsF5JUPuZy5+43Xzt5eML1VYMvzZSLL4KUl+/6jnUY4rO29ZwIHD/70ZrFov/HRh1edZeCi9Tl44PmKecmGsvIokiw3wgH5nggAZLPmH0+8M5AKgFYewUpgZ9HyCybDw0Ns3uyW79uXOrN///4j95yGv9j35rtPPfvID8qrKnBc8DzwlhbPZ2dI3xondfMzCrkZKiuiNDU1UVVVhWEYvPfee/7Q0NAmIO953mxPT8/cHRP44ZN/+cmO733n71se+HYkeWuC5NQYmelxBAs0N9XT3t5OIpFAVVXS6TS2bQd269Ytrly5gmEYmKZJMpmcTKVSRyVJOtTT03P9Gwns3bt3CyjPCxF5qq2tXmlra6W9vZ1169ZhGAa5XI5MJkOhUMCyLHzfB0BRFCRpcTvHcfA8L9gznU7T19dn3bhx43f19fW/P3DggPd/Cezbt+/Qnj17nuvs7CQSiQBgmiaZTIa5uTk8z0MIgaIoAajneTiOg2VZ2La9ClxRFHRdR9d1PvnkE06dOvVOKpV64u2333YBlC8S6OrqWmhubv55VVUVpmkyPT2NaZoIIYjFYsRiMVRVRdM0fN/HsixM06RYLOI4TqCIEIJwOIxhGBiGgRCChoYGysrKNk5MTEQHBgZOrVJg7969uwzD+GVjY+P2WCwm1dbWsm3bNqqrqwPPfN/Hdd1AEdM0vxQ/mqYFHquq+pWBd+zYMW9sbGz94cOHx5Ul8F+3tbUdfuihh5qbm5uleDyO53lcuHCBmZkZ1q9fD4DrujiOw/T0NLa9+u7RdT3wNhQKoSifiytJErquE4lEiEajJBIJ6eTJk+mLFy/+V+zfv1+PGMZLO3fuDM5xWcKamhoymQxHjhzhmWeewXEcCoUCrusuFhFZDrzVdR1Z/rysqKoa/C6EIJvNBhljWRau694PIAqFgtHU1KSWxWJYloW8AgAgEongeR5Hjx7l6aefJp/PYxgGmqYFthxsmqYF8SHLMrlcjqmpKSzLWvUfAN/3DUARiqKYtm0jhMDzPDRdx/M8PM/Dtu1Avvn5eXp7e+nu7kYIgaZpCCFQVRUhROC9ZVlcvXqVQqGApmlEo1FCodDqHmBxfQRQ5Z6enoLjOMiKghBi0ZbkWxlEoVCIsbExstkslZWVlJeXB17JsszU1BT9/f1cunQJIQSVlZWUlZUFtWHl8H0fVVVDgCKW8nxBEcLwfR/huqiqiuM4hEIhisVisImiKPT29rJr1y4A5ubmGB8fx7IsKioqqK+vD9Lwi8PzPPL5fKCooigaIAmAUqlkFQsFQw+FUIRYRUIIEQQmQCaT4cSJE0FNSCQSQfVzHOdLwIVCIagj4XA4UDUUCkUAsUwgn7x9uyI7O0s0GqWurg6hqqiOE6TTSim3bdtGWVlZAPrFlPR9n0wmg+u6RKNRMpkMAwMDOI7D7t27l9NWB2QBYNt2dv3GjU2+55FKJhkZGcF1HNbW139lMVmZJStHPp8nm80ihEDXdUZHR+nv7yedTgPQ0NDAEh6SJKkBAd/3iz4gC0FFVRVbYjGKxSKjIyOkUylcxyEcDq+6bFae7eTkJKVSiXA4jCzLXLlyhYmJCUzTRJIkotEopVKJUqnE2bNnOXfuXG5wcPCvwRFIkmQiSSiKgreUjrqus2HjRgqNjXx68SLJZDLIBtd1mZub4/r160iSRE1NDclkkomJCfL5PKZpUl5eTigUolQqoes68XictWvXkkwmicfjsZaWlid27979r+W2/PqV4WG+tWkTQgh838f3fYTnEQqHWbNmTRCMs7OzjI6O0tLSQkdHB67rks1mKZVKwaUDEA6HiUQi6LqO7/s4joPruliWhaZpSJJ0NR6PT4ulwvDca6++OlpTW/vio489ZrRv2IBQ1aAgVaxZQy6XQ5IkysrKSCQSNDU1BUfhui7pdDrwMhKJBPfG8ncymaSvr4/h4eG+wcHBN/r7+weBkgA4dOhQHvhtV1fX65+Njb2UaG392fcfeSTcvmEDqqZRWVPD1ORkEO2u667KClmWSSaT1NbWBv2Boij4vs+NGzc4f/48Q0NDH42MjBzp6+v7FLi+ZM6qfuDmzZu5y5cvv1syzWNXx8djw5cvdxjRqKiqrl5sWGdn8TyPxsZGKisrA4Xm5+fJ5XKUl5cjSRKSJDExMcHx48c5ffr0wPnz5/9w/PjxN6empvqBS0CaxTbz698Nu7u7O5qbm19ubGz8Uff27VqxUMAsFunu7qajo4NUKsXJkyc5c+bMZKlUSjU2Nm5OJBLS1NQU4+PjF0dHR1//4IMPLgCTSx5bd/xyulR4NrW2tr5cVVX1eF1dnejq6mJmZobe3t7Ja9eu/eP999//t+M4tzZv3hxvbm5+PJ1O3zx37tzHS8ATXwV8RwSW1+7YsWNrQ0PDi6qqJmZmZk4vAc8A14D8ij3jwMLXAS+P/wFbaEVOGZb8ywAAAABJRU5ErkJggg==", 24));
        button.addActionListener(this);
        pButton.add(button);

        add(pButton, BorderLayout.NORTH);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Switching on a String only works while the command equals a label constant; any other
        // command matches no case and nothing happens.
        switch(e.getActionCommand()){
            case LABEL_IMPRIMIR_VENDAS:
                try{
                    // Each print job uses a new Daruma instance. Any exception from the printer
                    // calls is caught below and reported in a dialog, and the job is not retried.
                    Daruma daruma = new Daruma();
                    daruma.iniciarCond();
                    daruma.tamanhoFonte(4);
                    daruma.alinharCentro();
                    // The heading is the stored date's month name in Brazilian Portuguese, passed
                    // through Utils.ascii, then a slash and the year from the same Calendar.
                    daruma.negrito("Vendas "+ Utils.ascii(dt.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("pt", "BR")), false)+"/"+ dt.get(Calendar.YEAR));
                    // Font size goes from the heading's 4 back to 1 for the rows.
                    daruma.tamanhoFonte(1);
                    daruma.saltarLinhas(2);
                    // Iterates the table's rows, including the appended TOTAL row. With two sales
                    // rows plus TOTAL, giving 3 rows, the separator is cut after i = 1, since 1 +
                    // 2 = 3.
                    for(int i=0; i < tableVendas.getRowCount(); i++){
                        Object desc = tableVendas.getValueAt(i, 0);
                        Object valor = tableVendas.getValueAt(i, 1);
                        daruma.novaLinha();
                        daruma.alinharEsquerda();
                        // Condensed mode is re-sent for every row, after the alignment change.
                        daruma.iniciarCond();
                        // A description width of 40 plus a value width of 12 gives 52 columns per
                        // line. The value is formatted with Utils.decimalFormat2Digits before
                        // padding, so it must be a type that format accepts.
                        daruma.texto(Utils.leftPad2(desc, 40, ' '));
                        daruma.texto(Utils.leftPad2(Utils.decimalFormat2Digits().format(valor), 12, ' ') );
                        daruma.novaLinha();
                        // separator line before the final TOTAL row
                        if((i+2)==tableVendas.getRowCount()){
                            daruma.linhaCorte();
                        }
                    }
                    // Five blank lines are fed after the last row before end() is called.
                    daruma.saltarLinhas(5);
                    daruma.end();
                }catch(Exception ex){
                    OptionPane.error(ex);
                }
            break;
            // Uses the same heading steps as the sales print, but rows have three fields and there
            // is no separator, since no TOTAL row is appended to the products model.
            case LABEL_IMPRIMIR_PRODUTOS:try{
                    Daruma daruma = new Daruma();
                    daruma.iniciarCond();
                    daruma.tamanhoFonte(4);
                    daruma.alinharCentro();
                    daruma.negrito("NCM "+ Utils.ascii(dt.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("pt", "BR")), false)+"/"+ dt.get(Calendar.YEAR));
                    daruma.tamanhoFonte(1);
                    daruma.saltarLinhas(2);
                    // Expects at least three columns in the products model: a description, a
                    // numeric value printed through the two-digit format, and a units value
                    // printed as it is.
                    for(int i=0; i < tableNCM.getRowCount(); i++){
                        Object desc = tableNCM.getValueAt(i, 0);
                        Object valor = tableNCM.getValueAt(i, 1);
                        Object unidades = tableNCM.getValueAt(i, 2);
                        daruma.novaLinha();
                        daruma.alinharEsquerda();
                        daruma.iniciarCond();
                        // Widths 38 + 7 + 7 also total 52 columns, matching the width of the sales
                        // lines.
                        daruma.texto(Utils.leftPad2(desc, 38, ' '));
                        daruma.texto(Utils.leftPad2(Utils.decimalFormat2Digits().format(valor), 7, ' ') );
                        daruma.texto(Utils.leftPad2(unidades, 7, ' ') );
                        daruma.novaLinha();
                    }
                    daruma.saltarLinhas(5);
                    daruma.end();
                }catch(Exception ex){
                    OptionPane.error(ex);
                }
            default:
        }
    }
}
