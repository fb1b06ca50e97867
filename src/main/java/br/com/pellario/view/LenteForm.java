/*
 * Edits lens products. New Produto records get fixed tax and unit defaults, every opened form
 * stamps the last-update date from the server clock, and saving appends the chosen subgroup's
 * description to the product description. save skips the superclass save: it writes through the
 * controller directly and clears the id afterwards.
 */
package br.com.pellario.view;

import br.com.pellario.Utils;
import br.com.pellario.model.Cfop;
import br.com.pellario.model.Icms;
import br.com.pellario.model.IcmsOrigem;
import br.com.pellario.model.Produto;
import br.com.pellario.model.SubGrupo;
import br.com.pellario.orm.swing.FormPanelController;
import br.com.pellario.swing.Image;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

public class LenteForm extends FormPanelController<Produto> {

    public LenteForm(Produto produto) {
        super(produto == null ? new Produto() : produto, 2);
        initUI();
    }

    @Override
    protected boolean save(Map<String, Object> params) throws Exception {
        // The stored description is descricao plus a space and the subgroup description: descricao
        // "X" with subgroup "Y" gives "X Y". A null subgroup, or one with a null description, adds
        // nothing.
        SubGrupo subGrupo = (SubGrupo) params.get("subGrupo");
        String desc = subGrupo == null ? null : subGrupo.getDescricao();
        Object value = params.get("descricao") + (desc == null ? "" : " " + desc);
        // The params map is changed in place so that setValues copies the combined description
        // into the controller.
        params.put("descricao", value);
        getController().setValues(params);
        // A non-null result from the controller's save counts as success.
        boolean ret = getController().save() != null;
        // Clearing the id afterwards leaves the controller in the state initUI treats as a new
        // record, whatever the save returned.
        getController().setId(null);
        return ret;
    }

    private void initUI() {
        /* valores default */
        if (getController().getId() == null) {
            getController().setAliquota(BigDecimal.valueOf(35.49));
            // One try covers all four setters, so an exception in one skips the ones after it and
            // is only printed to standard error; the aliquota above is set regardless.
            try {
                getController().setUndCom("PAR");
                getController().setCfop(new Cfop().setId(5102));
                getController().setIcms(new Icms().setId(102));
                getController().setIcmsOrigem(new IcmsOrigem().setId(0));
            } catch (Exception ex) {
                System.err.println(ex);
            }
        }
        // Runs for new and existing products alike, turning the server time's milliseconds into a
        // java.sql.Date.
        getController().setUltimaAtualizacao(new Date(Utils.dateFromServer().getTimeInMillis()));

        addLine("descricao");
        addColumn("grupo", "subGrupo");
        addColumn("ncm", "valorUnitario");
        addBreakLine();
        addLine("disponibilidade");
        addColumn("diametro", "altura");
        addColumn("base", "adicao");
        // Fields are filled after the defaults and date above are set, so the form shows them.
        setFieldsValues();

        addAction("Fechar", Image.parse("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAAN1wAADdcBQiibeAAAAAd0SU1FB9wJGxcuJA1NnBMAAAWCSURBVFjD7Zd/iFzVFcc/975736zZ2Zqk+yOb7K4LWtBGhUrQoimlVJo2ENHaiP3PQiu00BaKQv1HNLS1kVKLkLZQRApVC/0h1CoUQ9uYqoSKGkSr1bpkbdya2WSzsz9m5t0fp3/cNzO7mbXOH4H+44PLO+/MMN/POfecc+fBh9f/+VLnOh6BLQZ2CwycZ62GhqO3wOL7AjwCWzaPbnn1qm98aVxJARJRAYixu0LXVkEghu5nPkIMyR8CAoiAAK7Z5MXDL8+9ttzceRcstDXNWgADV3/i9hvGR3ddAvVa+kEfEB/AB/AeXGm78rnHT4L0QgRiCSCbNnHZlTvG//Dcv74G/AQoegAUmEwL1M/A2fkk7hw4v34VySeFK20HhV9jO8QHoghRBInpXj+5AjAIjAAnewAACAKuSALOd6KMLYeOMQGEMtrQXnGdHV0AQERABEEoXKRVxJ7M616AgBRFiq6MuF5r8M8zY9Rq3fRLJ/1rYSIzZpK3xnbhQ0ypByRCoxk3KPkNAWI3lc5RrzVZ/vhedh56CL3v69QWpBT3a2ogrRkzyeTPHuXSX/6G2endhBBRgFKK0ugDIAZotaDw+OUm7zLF5O3fBGB0341kN3+b+UWdis6VkXvPjJ5g8tCvGNgxgWQZ04ce5i07jdYandRR0g9A8NAqoHAYJWxZOcHpvx7ufDyy70b0l7/DqUVFrC8TFpd5O27riIcQCCHw7x/9gIv8HJnWkGm01qD7ApBOJVM4xgabFA/fx+m/dCFGb/gi2W3f5VSrwonKRUz9/LF14rP33cPw0V8zNJhBJQdrEWsg65Xr7QLvoBESQIhI8IzkgXcfuAsJgeHr9wAwdtN+5nxg6trd54jfy/Dzv6VazUBrUArRAWlKev5ggABF2eNlZUtR8NH6HPMH7wDoQIzvv7VsnFL8h/cy/Pffd8VLAJRHbERMPwAhImUNdPp6YQmFYszPU7v/Tmo+MPL5vevEZ75/N2PHn6A6ZLriWpVRa7AB0VkfNeDbXdCeA47YaKKVQilFs3IhQ1dcuU7ce8/AZZezmlXTnq9duUUqFjEGlWUfnAEVAzRKgBjTVsSIUorZwYuZPKfgvPd47xn63F7OeM+pJ3/B6GZB6SwVnVIo0WALZIMi7PU4381Aqxv9RuIz37ub039+ugMx+Nk9LO65jfdWu9FTyRGbMiD9FaGHolUOmAguMFvtFZ89eICx1//E0hvPsuAcmz55XdqKT1/PvPPIsd8xvi0HpcELmKzPNgxlBqIQQ+BE9eLePr//AMOvPEn1I5aqDcw9/lPq3pPvugbvPZVPfYb3gkeOP8X2HRYpApJvPAd6PBJiOkpDxAXBb91OZdv4evHjf6Q6ZMEalLVsH1EMPPUQS88f7dQFl1zK6bO+W4iZQbI+uqB9dkeJ2EwxfeJvvPmtr+KLgtmDBxh+6Yl14lgD1jAxUeHCI4+xeuw5Wv+ZI3/0Qa64ehRVycHmKGtQ/dRACJ4YBa1T2+UVw8Tbz/CP/V9gunImiZsMZQwYUwIkkInpAeSFxzn7tGPnNWNg0jwQ64iZ6W8S1uuOrTndYzTT5HnG5ZV5qJTi1oDN0mpD5Ok+9bELmDKl36SJKLqRYPqZA4iwtOoRFJnOwCkoFBSgWgI2oiuSJpv1YB0qt5CXW2KKBNgGAJYXVlitN4ki/xtAwC81HEXDpcmXRZSNYCLYgLIejEEZB7bchjILypaTzmQoU96z1HrF2RWWFlZoNhw+/W3dGCCHY++8Pnty62a7Q+uUfrIMtCvt9nNp6wyyNO9V269V+R2VDiKtiS7QWm5y6tV3aofhDSC+74vJj2HrcfhKhAvO51tJgHgE3jwJS8ARoLEhQDcZjADZeX47EmC+Lf7hBfBfDTxLgBzQYBIAAAAASUVORK5CYII="),
                e -> getFrame().dispose());
        createFrame("Cadastro de lentes");
    }

}
