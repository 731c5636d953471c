/*
 * Runs the license administration service calls for apps that are identified by a product code.
 * One call releases pending devices into active licenses, another swaps an active device for a
 * pending one, and two more report the free license count and the apps that hold a usage license.
 * Each change follows the same order. The database rows in LicencaPendente and LicencaAtiva are
 * deleted or created first, a history entry is recorded, and then the pending, active and
 * substitution stores from LicenseAppTasksFactory are updated. The store files are refreshed from
 * the stores' current maps after each removal.
 */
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
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.enuns.MensagemTasks;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless as written: it has no fields, so each call works only on its ServiceContext, the
 * logged-in user and the shared stores.
 */
public class AdministracaoTasksSPBean implements SessionBean {

	/**
	 * Expects a JSON body with an optional "appName" and a "telefones" array of pending device
	 * ids, and turns each listed device into an active license.
	 */
	public void liberarLicencaAtiva(ServiceContext ctx) throws Exception {
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
		JsonObject telefones = ctx.getJsonRequestBody().getAsJsonObject();
		String app;
		// A missing or empty "appName" falls back to the default product code 30675.
		if (telefones.get("appName")==null) {
			app = "30675";
		} else {
		app = telefones.get("appName").getAsString();
		if(app.isEmpty()) { 
			app = "30675";
		}}
		 
		AdministracaoTasksHelper.ProdutoLicenca produtoLicenca = AdministracaoTasksHelper.ProdutoLicenca.toEnum(app);

		
		// qntLicencas is the number of licenses granted for the product, and qntRegistros is the
		// number of devices already active in the active store.
		Integer qntLicencas = SASComm.getLicensesByResource(new Integer(produtoLicenca.getCodigoProduto()));
		Integer qntRegistros = LicenseAppTasksFactory.getStoreLIb().getQtdLicenca(produtoLicenca.getCodigoProduto());
		JsonArray arrayFone = telefones.getAsJsonArray("telefones");
		
		if (qntLicencas!=null) {
		// The whole batch is rejected before anything changes, so no device is released. Example:
		// 10 licenses, 8 active and 3 requested gives 10 < 11, which throws SVC_E00911.
		if (qntLicencas < qntRegistros + arrayFone.size()) {
			throw SKError.registry(TSLevel.ERROR, "SVC_E00911", new Exception("Acesso Negado - Quantidade de registros superior ao número de Licenças"));
		}

		for (int i = 0; i < arrayFone.size(); i++) {
				JsonElement idTelefone = arrayFone.get(i);
				// A null entry aborts the loop at that point, and devices earlier in the array
				// stay released.
				if (idTelefone.isJsonNull()) {
					throw SKError.registry(TSLevel.ERROR, "SVC_E00912", new Exception("É necessário selecionar um registro para liberar a licença."));
				}
				// JsonElement.toString yields the JSON text, so a string id arrives quoted;
				// removing the quote characters leaves the bare id.
				String strIdFone = idTelefone.toString().replaceAll("\"", "");
				DeviceInfo devicePend = LicenseAppTasksFactory.getStorePend().getDeviceInfo(produtoLicenca.getCodigoProduto(), strIdFone);
				// The pending database row is deleted and a new active row is created here; the
				// returned CODSOLI then keys the active store record.
				BigDecimal codSolicitacao = inserirLicencaAtiva(devicePend, codUsuLogado);
				inserirLicencaAtivaArquivo(devicePend, codUsuLogado,codSolicitacao);
				// The device leaves the pending store only after its active row and record exist,
				// and the pending file is then refreshed from the store's remaining devices.
				LicenseAppTasksFactory.getStorePend().removeDeviceInfo(produtoLicenca.getCodigoProduto(), strIdFone);
				AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE_PENDENTES);
				AdministracaoTasksHelper.atualizaMapRegistroPendente(LicenseAppTasksFactory.getStorePend().getDeviceApps());
			}
		} else {
			// A null license count from SASComm is treated as a failure to look up licenses.
			throw SKError.registry(TSLevel.ERROR, "SVC_E00910",new Exception("Falha ao buscar a(s) licença(s). Entrar em contato com o administrador."));
		}
	}

	/**
	 * Swaps the active device idTelefone for the pending device idTelefonePendente. Both ids and
	 * appName come from attributes of the required XML "param" element.
	 */
	public void substituirLicencaAtiva(ServiceContext ctx) throws Exception {

		String app= null;
		String idTelefoneLiberado = null, idTelefonePendente = null;
		BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

		Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
		app = param.getAttributeValue("appName");
		idTelefoneLiberado = param.getAttributeValue("idTelefone");
		idTelefonePendente = param.getAttributeValue("idTelefonePendente");
		String data = null;
		if (app == null || app.isEmpty() || idTelefonePendente == null || idTelefonePendente.isEmpty() || idTelefoneLiberado == null || idTelefoneLiberado.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "SVC_E00913", new Exception("É necessário selecionar um registro para fazer a troca de licença."));
		}

		if(!AdministracaoTasksHelper.isValidApp(app)) {
			throw SKError.registry(TSLevel.ERROR, "SVC_E00914", new Exception("Aplicação informada não é válida para fazer a troca de licença."));
		}
		AdministracaoTasksHelper.ProdutoLicenca produtoLicenca = AdministracaoTasksHelper.ProdutoLicenca.toEnum(app);
		// verifica se pode substituir a licença
		DeviceInfo deviceSub = LicenseAppTasksFactory.getStoreSubs().getDeviceInfo(produtoLicenca.getCodigoProduto(), idTelefoneLiberado);
		// The active device must also have an entry in the substitution store, or the swap is
		// refused as inconsistent.
		if(deviceSub==null) {
			throw SKError.registry(TSLevel.ERROR, "SVC_E00915",new Exception("Não é possível substituir esse dispositivo. Foi identificada uma inconsistência nos registros."));
		} 
		// A true result means the device cannot be swapped yet. data holds the date of the next
		// allowed swap and is used only in that error message.
		boolean ValidaAparelho = AdministracaoTasksHelper.verificaValidadeSub(deviceSub, idTelefoneLiberado);
		data = AdministracaoTasksHelper.calculaDataTroca(deviceSub);

		//pegando dados do aparelho pendente e do aparelho ativo
		DeviceInfo devicePend = LicenseAppTasksFactory.getStorePend().getDeviceInfo(produtoLicenca.getCodigoProduto(), idTelefonePendente);
		// The active device is read before it is removed from the active store below, because
		// inserirLicencaSubstituta needs its CODSOLI and id.
		DeviceInfo deviceAtivo = LicenseAppTasksFactory.getStoreLIb().getDeviceInfo(produtoLicenca.getCodigoProduto(), idTelefoneLiberado);

		if (!ValidaAparelho) {


			// pendente---->retirando da pendente e salvando no ativo.
			LicenseAppTasksFactory.getStorePend().removeDeviceInfo(produtoLicenca.getCodigoProduto(), idTelefonePendente);
			AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE_PENDENTES);
			AdministracaoTasksHelper.atualizaMapRegistroPendente(LicenseAppTasksFactory.getStorePend().getDeviceApps());
			// ativo----->bloqueado
			
			LicenseAppTasksFactory.getStoreLIb().removeDeviceInfo(produtoLicenca.getCodigoProduto(), idTelefoneLiberado);
			AdministracaoTasksHelper.removeArquivoFisico(LicenseAppTasksFactory.CONFIG_FILE);
			AdministracaoTasksHelper.atualizaMapRegistroAtivo(LicenseAppTasksFactory.getStoreLIb().getDeviceApps());
					
			// The new active row reuses the pending device's data, then the swap is logged in the
			// substitution store and the new device is written to the active store under the same
			// CODSOLI.
			BigDecimal codSolicitacao = inserirLicencaSubstituta(devicePend, deviceAtivo, codUsuLogado);

			inserirArquivoSubstituto(devicePend, codSolicitacao, codUsuLogado);

			
			inserirLicencaAtivaArquivo(devicePend, codUsuLogado, codSolicitacao);
		} else {
			throw SKError.registry(TSLevel.ERROR, "SVC_E00916",new Exception("O dispositivo " + idTelefoneLiberado
					+ " já foi substituido, por favor escolher outro para realizar a troca. Data para realizar a próxima troca " + data + "."));
		}
	}

	/**
	 * Writes the device that received the license to the substitution store, keyed by the new
	 * CODSOLI and the releasing user. A null app falls back to code 30675 and the fixed default
	 * name.
	 */
	private void inserirArquivoSubstituto(DeviceInfo device, BigDecimal codSolicitacao, BigDecimal codUsuLogado) throws Exception {
		HashMap<String, String> mobileData = new HashMap<String, String>();
		SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyy HH:mm:ss.S");
		String data = sfd.format(new Date());

		mobileData.put("codSolicitacao", codSolicitacao.toString());
		mobileData.put("codUsuario", codUsuLogado.toString());
		mobileData.put("idAparelho", device.getId());
		mobileData.put("data", data);
		if (device.getApp() == null) {
			mobileData.put("app", "30675");
			mobileData.put("nome", "Meldaria Tasks");
		} else {
			mobileData.put("app", device.getApp());
			mobileData.put("nome", device.getNome());
		}

		LicenseAppTasksFactory.getStoreSubs().criaRegistro(mobileData);
	}

	/**
	 * Deletes the old active row and the pending row, then creates one LicencaAtiva row for the
	 * pending device and returns its generated CODSOLI.
	 */
	private BigDecimal inserirLicencaSubstituta(DeviceInfo devicePend, DeviceInfo deviceAtivo,
			BigDecimal codUsuLogado) throws Exception {
		deleteSolicitacaoAtiva(new BigDecimal(deviceAtivo.getCodSolicitacao()));
		deleteSolicitacaoPendnete(new BigDecimal(devicePend.getCodSolicitacao()));
		
		BigDecimal codSolicitacao = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LicencaAtiva");
			// The owner and request date come from the pending request, while the release time and
			// releasing user are set now.
			licencaVO.setProperty("CODUSU", new BigDecimal(devicePend.getCodUsuario()));
			licencaVO.setProperty("CODFONE", devicePend.getId());
			licencaVO.setProperty("DTSOLI", converterStringToTimestamp(devicePend.getData()));
			licencaVO.setProperty("DTLIB", TimeUtils.getNow());
			licencaVO.setProperty("CODUSULIB", codUsuLogado);
			if (devicePend.getApp() == null) {
				licencaVO.setProperty("APP", new BigDecimal("30675"));
				licencaVO.setProperty("NOME", "Meldaria Tasks");
			} else {
				licencaVO.setProperty("APP", new BigDecimal(devicePend.getApp())); 
				licencaVO.setProperty("NOME", devicePend.getNome());
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfEntityFacade.createEntity("LicencaAtiva", (EntityVO) licencaVO);
				}

			});

			// CODSOLI is read from the value object after createEntity, so it holds the key
			// assigned on creation.
			codSolicitacao = licencaVO.asBigDecimal("CODSOLI");

			DeviceInfo device = new DeviceInfo();
			device.setCodSolicitacao(codSolicitacao.toString()); // BigDecimal
			device.setCodUsuario(licencaVO.asBigDecimal("CODUSU").toString()); // BigDecimal
			device.setCodUsuarioLiberador(codUsuLogado.toString());
			device.setData(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTSOLI")));
			device.setDataLiberacao(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTLIB")));
			// The history entry keeps the old active device as id and the new phone as idDestino,
			// so it records both ends of the swap.
			device.setId(deviceAtivo.getId());
			device.setIdDestino(licencaVO.asString("CODFONE"));
			device.setApp(licencaVO.asBigDecimal("APP").toString());
			device.setNome(licencaVO.asString("NOME"));

			device.setMensagem(MensagemTasks.SUBSTITUICAO.getMensagem());
			AdministracaoTasksHelper.registraHistorico(device);
		} finally {
			JapeSession.close(hnd);
		}
		return codSolicitacao;
	}

	/**
	 * Turns one pending request into an active license. The pending row is deleted, a LicencaAtiva
	 * row is created from the request's user, phone and date, a LIBERACAO history entry is
	 * recorded, and the new CODSOLI is returned.
	 */
	private BigDecimal inserirLicencaAtiva(DeviceInfo device, BigDecimal codUsuLogado) throws Exception {
		deleteSolicitacaoPendnete(new BigDecimal(device.getCodSolicitacao()));

		BigDecimal codSolicitacao = null;
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO licencaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LicencaAtiva");
			licencaVO.setProperty("CODUSU", new BigDecimal(device.getCodUsuario()));
			licencaVO.setProperty("CODFONE", device.getId());
			licencaVO.setProperty("DTSOLI", converterStringToTimestamp(device.getData()));
			licencaVO.setProperty("DTLIB", TimeUtils.getNow());
			licencaVO.setProperty("CODUSULIB", codUsuLogado);
			// A device with no app gets product code 30675 and the fixed default name, the same
			// defaults the store records use.
			if (device.getApp() == null) {
				licencaVO.setProperty("APP", new BigDecimal("30675"));
				licencaVO.setProperty("NOME", "Meldaria Tasks");
			} else {
				licencaVO.setProperty("APP", new BigDecimal(device.getApp()));
				licencaVO.setProperty("NOME", device.getNome());
			}

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfEntityFacade.createEntity("LicencaAtiva", (EntityVO) licencaVO);
				}

			});

			codSolicitacao = licencaVO.asBigDecimal("CODSOLI");
			DeviceInfo deviceL = new DeviceInfo();
			deviceL.setCodSolicitacao(codSolicitacao.toString()); // BigDecimal
			deviceL.setCodUsuario(licencaVO.asBigDecimal("CODUSU").toString()); // BigDecimal
			deviceL.setCodUsuarioLiberador(licencaVO.asBigDecimal("CODUSULIB").toString());
			deviceL.setData(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTSOLI")));
			deviceL.setDataLiberacao(AdministracaoTasksHelper.parseTimeToString(licencaVO.asTimestamp("DTLIB")));
			deviceL.setId(licencaVO.asString("CODFONE"));
			deviceL.setMensagem(MensagemTasks.LIBERACAO.getMensagem());
			deviceL.setApp(licencaVO.asBigDecimal("APP").toString());
			deviceL.setNome(licencaVO.asString("NOME"));
			AdministracaoTasksHelper.registraHistorico(deviceL);
		} finally {
			JapeSession.close(hnd);
		}
		return codSolicitacao;
	}
	
	/**
	 * Returns JSON {"licencas":{"qtdLicenca":n}}, where n is the number of granted licenses minus
	 * the active devices, for the app in the optional JSON "appName".
	 */
	public void getQntidadeLicencas(ServiceContext ctx) throws Exception {
		String appName = null;
		// Any failure while reading the body leaves appName null, so the default code 30675 is
		// used.
		try { 
			if (ctx.getRequestBody() != null && ctx.getJsonRequestBody() != null) {
				JsonObject jsApp = ctx.getJsonRequestBody().getAsJsonObject();
				appName=jsApp.get("appName").getAsString();
			}
         } catch (Exception e) {  
        	 
         }
		if(appName==null || appName.isEmpty()){
			appName = "30675";
		}
		
		try {
		   	if(!AdministracaoTasksHelper.isValidApp(appName.toUpperCase())) {
		   		new IllegalArgumentException("O argumento "+appName+" não e um aplicativo válido para licença.");
		   	}
		AdministracaoTasksHelper.ProdutoLicenca app = AdministracaoTasksHelper.ProdutoLicenca.toEnum(appName);
		
		Integer qntLicencas = null;
		Integer qntRegistros = null;
		JsonObject jsonObject = new JsonObject();
		JsonObject jsonObjectRel = new JsonObject();
		
		qntLicencas = SASComm.getLicensesByResource(new Integer(app.getCodigoProduto()));
		qntRegistros = LicenseAppTasksFactory.getStoreLIb().getQtdLicenca(app.getCodigoProduto());

		if (qntLicencas == null) { 
			throw SKError.registry(TSLevel.ERROR, "SVC_E00917",new Exception("Falha ao buscar a(s) licença(s). Entrar em contato com o administrador."));
		}else
		{
			// Example: 10 granted and 12 active gives -2, which is clamped to 0, so the count
			// reported is never negative.
			Integer total = qntLicencas - qntRegistros;
			if(total<0) {
				total = 0;
			}
			int qtdLicenca = total;
			jsonObjectRel.addProperty("qtdLicenca", qtdLicenca);
			jsonObject.add("licencas", jsonObjectRel);
			ctx.setJsonResponse(jsonObject); 
		}
		}catch (Exception e) {
			e.printStackTrace();
		}
		

		
	}
	/**
	 * Returns {"apps":[{"data":code,"value":description},...]} with only the ProdutoLicenca values
	 * whose usage license check passes.
	 */
	public void getApps(ServiceContext ctx) throws Exception {

		try {
  
		JsonObject jsonObject = new JsonObject();
	    JsonArray jsonArray = new JsonArray();

		for (AdministracaoTasksHelper.ProdutoLicenca pl : AdministracaoTasksHelper.ProdutoLicenca.values()) {
			  try {
				  SASUtil.checarLicencaDeUso(pl.getCodigoProduto(), null);
			        
			        JsonObject jo = new JsonObject();
			        jo.addProperty("data", pl.getCodigoProduto());
			        jo.addProperty("value", pl.getDescricao());
			        jsonArray.add(jo);
				}
				catch (Exception ignored){
				//Ignora exceção, pois significa que não existe componente/licença
				}
		}
		jsonObject.add("apps", jsonArray);
		ctx.setJsonResponse(jsonObject);

		
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the LicencaAtiva row with this CODSOLI inside a transaction. A FinderException for a
	 * missing row is printed and the method returns normally, so callers go on.
	 */
	public void deleteSolicitacaoAtiva(final BigDecimal codSolicitacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("LicencaAtiva", new Object[] { codSolicitacao });

			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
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

	/**
	 * Same as deleteSolicitacaoAtiva but for LicencaPendente. A pending row that is already gone
	 * does not stop the release or swap that calls it.
	 */
	public void deleteSolicitacaoPendnete(final BigDecimal codSolicitacao) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("LicencaPendente",
					new Object[] { codSolicitacao });

			DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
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

	/**
	 * Parses the device's stored date text with pattern "dd/MM/yyyy hh:mm:ss.S"; text in another
	 * layout throws ParseException and aborts the insert that called it.
	 */
	private Timestamp converterStringToTimestamp(String data) throws ParseException {
		SimpleDateFormat formatoData = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.S");
		Calendar c = Calendar.getInstance();
		c.setTime(formatoData.parse(data));
		Timestamp timestamp = new Timestamp(c.getTimeInMillis());

		return timestamp;
	}

	/**
	 * Adds an active store record keyed by CODSOLI. Its codUsuario is the user who released the
	 * license, not the device owner, and the data is the current time formatted as text.
	 */
	public static void inserirLicencaAtivaArquivo(DeviceInfo device,BigDecimal codUsuarioLogado,
			BigDecimal codSolicitacao) throws Exception {
		HashMap<String, String> mobileData = new HashMap<String, String>();
		SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyy HH:mm:ss.S");
		String data = sfd.format(new Date());

		mobileData.put("codSolicitacao", codSolicitacao.toString());
		mobileData.put("codUsuario", codUsuarioLogado.toString());
		mobileData.put("idAparelho", device.getId());
		mobileData.put("data", data);
		if (device.getApp() == null) {
			mobileData.put("app", "30675");
			mobileData.put("nome", "Meldaria Tasks");
		} else {
			mobileData.put("app", device.getApp());
			mobileData.put("nome", device.getNome());
		}

		LicenseAppTasksFactory.getStoreLIb().criaRegistro(mobileData);
	}
	
	/**
	 * The EJB lifecycle callbacks are empty because the bean keeps no resources between calls.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {

	}


}
