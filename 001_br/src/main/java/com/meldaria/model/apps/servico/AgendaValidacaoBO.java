/*
 * Exposes one method taking a relationship value object, declared to throw CampoException.
 */
package com.meldaria.model.apps.servico;

import com.meldaria.model.entities.vo.RelacionamentoVO;
import com.meldaria.model.exceptions.CampoException;

public class AgendaValidacaoBO {

    public void validarRelacionamento(RelacionamentoVO relacionamento) throws CampoException {
    }
}
