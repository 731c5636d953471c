package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tcs.DeviceInfo;
import br.com.meldaria.modelcore.profile.LicenseAppTasksFactory;
import br.com.meldaria.modelcore.util.AdministracaoTasksHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.enuns.MensagemTasks;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AdministracaoTasksSPBean implements SessionBean {
	/**
	 * Resource code sent to SASComm to get the number of licenses bought. It is parsed to an
	 * Integer on every call.
	 */
	private static final String COD_PRODUTO_TASKS = "30675";
	/**
	 * The lifecycle callbacks have nothing to do, since the bean keeps no state besides the
	 * constant.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
	}

	/* Método que libera a licença de um dispositivo pendente */
	public void liberarLicencaAtiva(ServiceContext ctx) throws Exception {
		// Order matters here: the database row and the active file are written before the pending
		// entry is dropped. If the insert fails, the device stays pending.
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		String idTelefone = param.getAttributeValue("idTelefone");
		//Se não há dados para inserir na Licença Ativa
		if (idTelefone == null || idTelefone.isEmpty()) {
			// A missing or empty idTelefone is refused before any store or table is touched.
			throw new Exception("É necessário selecionar um registro para liberar a licença.");
		} else {
			//Inserir Licença Ativa
			BigDecimal codSolicitacao  = inserirLicencaAtiva(idTelefone, codUsuLogado);
			//Inserir Arquivo on-line da Licença Ativa
			inserirLicencaAtivaArquivo(idTelefone, codUsuLogado, codSolicitacao);
			
			//Atualizar o Map Pendente
			Map<String, DeviceInfo> map = LicenseAppTasksFactory.getStorePend().getDeviceInfo();
			//Remover o Dispositivo Pendente Liberado
			map.remove(idTelefone);
			//Apagar o arquivo pendente para recria-lo atualizado!
			AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE_PENDENTES);
			// The pending file is deleted and then rewritten from the map, which no longer holds
			// idTelefone.
			AdministracaoTasksHelper.atualizaMapRegistroPendente(map);
		}
		
	}
	
	
	/* Método que substitui a licença de um dispositivo ativo por um dispositivo pendente */
	public void substituirLicencaAtiva(ServiceContext ctx) throws Exception {
		String idTelefoneLiberado = null;
		String idTelefonePendente = null;
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		idTelefoneLiberado = param.getAttributeValue("idTelefone");
		idTelefonePendente = param.getAttributeValue("idTelefonePendente");
		// data is filled in before the check so that the refusal message can quote the date of the
		// next allowed swap.
		String data = null;
		//Se não há dados para inserir na Licença Ativa
		if (idTelefonePendente == null || idTelefonePendente.isEmpty() || idTelefoneLiberado == null || idTelefoneLiberado.isEmpty()) {
			throw new Exception("É necessário selecionar um registro para fazer a troca de licença.");
		} else {
			//Pegar as informações da substituição
			DeviceInfo deviceSub = LicenseAppTasksFactory.getStoreSubs().getDeviceInfo(idTelefoneLiberado);
			//Verificar se é possível realizar a troca
			boolean ValidaAparelho = AdministracaoTasksHelper.verificaValidadeSub(deviceSub, idTelefoneLiberado);
			//Calcular a data da próxima troca
			data = AdministracaoTasksHelper.calculaDataTroca(deviceSub);
			//Pegar Aparelho Pendente
			DeviceInfo devicePend = LicenseAppTasksFactory.getStorePend().getDeviceInfo(idTelefonePendente);
			//Pegar Aparelho Ativo
			DeviceInfo deviceAtivo = LicenseAppTasksFactory.getStoreLIb().getDeviceInfo(idTelefoneLiberado);
			//Se foi possivel fazer a troca
			if(!ValidaAparelho) {
				//Atualizar o Map Pendente
				Map<String, DeviceInfo> mapPendente = LicenseAppTasksFactory.getStorePend().getDeviceInfo();
				//Atualizar o Map Ativo
				Map<String, DeviceInfo> mapAtivo = LicenseAppTasksFactory.getStoreLIb().getDeviceInfo();
				//Remover o Dispositivo Pendente Liberado
				mapPendente.remove(idTelefonePendente);
				//Apagar o arquivo pendente para recria-lo atualizado!
				AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE_PENDENTES);
				AdministracaoTasksHelper.atualizaMapRegistroPendente(mapPendente);
				//Remover Dispositivo Ativo substituido
				mapAtivo.remove(idTelefoneLiberado);
				//Apagar o arquivo ativo para recria-lo atualizado!
				AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE);
				// devicePend and deviceAtivo were read before these removals.
				// inserirLicencaSubstituta below still needs their solicitation ids and users.
				AdministracaoTasksHelper.atualizaMapRegistroAtivo(mapAtivo);				
				//Inserir Licença Ativa Substituta
				BigDecimal codSolicitacao = inserirLicencaSubstituta(devicePend, deviceAtivo, codUsuLogado);
				//Inserir Arquivo da Licença Substituta
				inserirArquivoSubstituto(idTelefonePendente, codSolicitacao, codUsuLogado);
				//Inserir Arquivo on-line Licença Ativa
				inserirLicencaAtivaArquivo(idTelefonePendente, codUsuLogado, codSolicitacao); 											
			} else {
				// The swap only goes ahead when verificaValidadeSub returned false. True means
				// idTelefone was already swapped.
				throw new Exception("O dispositivo "+idTelefoneLiberado+" já foi substituido, por favor escolher outro para realizar a troca. Data para realizar a próxima troca "+data+".");
			}
		}	
	}
	
	
	/* Metodo para inserir o arquivo local da lincença de substituição */
	private void inserirArquivoSubstituto(String idTelefone, BigDecimal codSolicitacao, BigDecimal codUsuLogado)
			throws Exception {
		// The record goes to the substitution store, the same store substituirLicencaAtiva reads
		// through getStoreSubs().
		HashMap<String, String> mobileData = new HashMap<String, String>();
		// With "yyy" the full year is printed, as with "yyyy". With ".S" the milliseconds are not
		// padded, so 7 ms prints ".7".
		SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyy HH:mm:ss.S");
		String data = sfd.format(new Date());
		mobileData.put("codSolicitacao", codSolicitacao.toString());
		mobileData.put("codUsuario", codUsuLogado.toString());
		mobileData.put("idAparelho", idTelefone);
		mobileData.put("data", data);
		LicenseAppTasksFactory.getStoreSubs().criaRegistro(mobileData);
	}

	/* Método que executa a inclusão de uma Licença Ativa Substituta ao banco Mge */
	private BigDecimal inserirLicencaSubstituta(DeviceInfo devicePend, DeviceInfo deviceAtivo, BigDecimal codUsuLogado) throws Exception {
		//Apagar solicitação ativa
		deleteSolicitacaoAtiva(new BigDecimal(deviceAtivo.getCodSolicitacao()));
		//Apagar solicitação pendente
		deleteSolicitacaoPendnete(new BigDecimal(devicePend.getCodSolicitacao()));
		// Both old rows are deleted first, each in its own session and transaction. A failure in
		// the insert below does not undo them.
		BigDecimal codSolicitacao = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Cabeçalho
			final DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LicencaAtiva");
			// CODUSU is the user who made the pending request. CODUSULIB is the user logged in who
			// approves the swap.
			licencaVO.setProperty("CODUSU", new BigDecimal(devicePend.getCodUsuario()));
			licencaVO.setProperty("CODFONE", devicePend.getAparelhoId());
			licencaVO.setProperty("DTSOLI", converterStringToTimestamp(devicePend.getData()));
			licencaVO.setProperty("DTLIB", TimeUtils.getNow());
			licencaVO.setProperty("CODUSULIB", codUsuLogado);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					dwfEntityFacade.createEntity("LicencaAtiva", (EntityVO) licencaVO);
				}
			});
			// Obtém o id da solicitação que foi inserida
			codSolicitacao = licencaVO.asBigDecimal("CODSOLI");
			//Grava o histórico
			DeviceInfo device = new DeviceInfo();
			// CODSOLI is read from the VO only after createEntity has stored it.
			device.setCodSolicitacao(codSolicitacao.toString());
			device.setCodUsuario(licencaVO.asBigDecimal("CODUSU").toString());
			device.setCodUsuarioLiberador(codUsuLogado.toString());
			device.setData(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTSOLI")));
			device.setDataLiberacao(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTLIB")));
			// The history entry goes from the replaced device (AparelhoId) to the new one
			// (AparelhoIdDestino).
			device.setAparelhoId(deviceAtivo.getAparelhoId());
			device.setAparelhoIdDestino(licencaVO.asString("CODFONE"));
			device.setMensagem( MensagemTasks.SUBSTITUICAO.getMensagem());
			AdministracaoTasksHelper.registraHistorico(device);
		} finally {
			// The session is closed even when the insert or the history write throws.
			JapeSession.close(hnd);
		}
		return codSolicitacao;
	}
	
	/* Método que executa a inclusão de uma Licença Ativa ao banco Mge */
	private BigDecimal inserirLicencaAtiva(String idTelefone, BigDecimal codUsuLogado) throws Exception {
			//Pegar Dispositivo Escolhido
			DeviceInfo device = LicenseAppTasksFactory.getStorePend().getDeviceInfo(idTelefone);
		    //Apagar solicitação pendente
			deleteSolicitacaoPendnete(new BigDecimal(device.getCodSolicitacao()));
			// The pending row is deleted before the new LicencaAtiva row is created. A bad
			// CodSolicitacao throws NumberFormatException there.
			BigDecimal codSolicitacao = null;
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// Cabeçalho
				final DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LicencaAtiva");
				licencaVO.setProperty("CODUSU", new BigDecimal(device.getCodUsuario()));
				licencaVO.setProperty("CODFONE", device.getAparelhoId());
				licencaVO.setProperty("DTSOLI", converterStringToTimestamp(device.getData()));
				licencaVO.setProperty("DTLIB", TimeUtils.getNow());
				licencaVO.setProperty("CODUSULIB", codUsuLogado);
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						dwfEntityFacade.createEntity("LicencaAtiva", (EntityVO) licencaVO);
					}
				});
				// Obtém o id da solicitação que foi inserida
				codSolicitacao = licencaVO.asBigDecimal("CODSOLI");
				//Grava o histórico
				DeviceInfo deviceL = new DeviceInfo();
				deviceL.setCodSolicitacao(codSolicitacao.toString());
				deviceL.setCodUsuario(licencaVO.asBigDecimal("CODUSU").toString());
				// The approving user is read back from the VO and matches codUsuLogado.
				deviceL.setCodUsuarioLiberador(licencaVO.asBigDecimal("CODUSULIB").toString());
				deviceL.setData(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTSOLI")));
				deviceL.setDataLiberacao(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTLIB")));
				deviceL.setAparelhoId(licencaVO.asString("CODFONE"));
				deviceL.setMensagem( MensagemTasks.LIBERACAO.getMensagem());
				AdministracaoTasksHelper.registraHistorico(deviceL);
			} finally {
				JapeSession.close(hnd);
			}
			return codSolicitacao;
	}
	
	/* Metodo para pegar a quantidade de licenças atualizadas para mostrar na tela */
	public void getQntidadeLicencas(ServiceContext ctx) throws Exception {
		// The JSON sent is {"licencas":{"qtdLicenca":n}}. When SASComm returns null, no response
		// is set.
		try {
			Integer qntLicencas = null;
			Integer qntRegistros = null;
			JsonObject jsonObject = new JsonObject();
			JsonObject jsonObjectRel = new JsonObject();
			//Pegar a quantidade de licenças
			qntLicencas = SASComm.getLicensesByResource(new Integer(COD_PRODUTO_TASKS));
			//Pegar a quantidade de registros
			qntRegistros = LicenseAppTasksFactory.getStoreLIb().getDeviceInfo().size();
			//Transforma em json e retorna para a tela
			if(qntLicencas != null) {
				// Licenses left = bought minus active devices. For example, 10 bought and 7 active
				// gives 3. The result is negative when more devices are active than bought.
				Integer total = qntLicencas - qntRegistros;
				jsonObjectRel.addProperty("qtdLicenca", total);
				jsonObject.add("licencas", jsonObjectRel);
				ctx.setJsonResponse(jsonObject);
			}
		} catch(Exception e) {
			// Any failure is only printed, so the screen gets no answer and no error.
			e.printStackTrace();
		}
	}
	
	//Método para apagar os dados da Tabela Licença Ativa no Banco
	public void deleteSolicitacaoAtiva(BigDecimal codSolicitacao) throws Exception {
		// Deletes one LicencaAtiva row by its key, in its own transaction.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("LicencaAtiva", new Object[] { codSolicitacao });
			final DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					cabEntity.remove();
				}
			});
		} catch (FinderException e) {
			// A missing row is printed and ignored, so the callers go on with their insert.
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	//Método para apagar os dados da Tabela Licença Pendente no Banco
	public void deleteSolicitacaoPendnete(BigDecimal codSolicitacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("LicencaPendente", new Object[] { codSolicitacao });
			final DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					cabEntity.remove();
				}
			});
		} catch (FinderException e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Metodo para transformar a data em um formato TimeStamp aceitável pelo Mge
	private Timestamp converterStringToTimestamp(String data) throws ParseException {
		// The text must match "dd/MM/yyyy hh:mm:ss.S", or a ParseException is thrown. "hh" is the
		// 1–12 hour field. ".7" is read back as 7 ms, as the writers produce it.
		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.S");
		Calendar c = Calendar.getInstance();
		c.setTime(formatoData.parse(data));
		Timestamp timestamp = new Timestamp(c.getTimeInMillis());
		return timestamp;
	}
	
	/* Metodo para inserir o arquivo local */
	public static void inserirLicencaAtivaArquivo(String idTelefone, BigDecimal codUsuarioLogado, BigDecimal codSolicitacao) throws Exception {
		// Public and static. It adds the device to the active store that getQntidadeLicencas
		// counts.
		HashMap<String, String> mobileData = new HashMap<String, String>();
		SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyy HH:mm:ss.S");
		String data = sfd.format(new Date());
		mobileData.put("codSolicitacao", codSolicitacao.toString());
		mobileData.put("codUsuario", codUsuarioLogado.toString());
		mobileData.put("idAparelho", idTelefone);
		mobileData.put("data", data);
		LicenseAppTasksFactory.getStoreLIb().criaRegistro(mobileData);
	}
}
