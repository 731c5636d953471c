package br.com.meldaria.mgeserv.model.services.loginbanner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Classe que armazena algumas informacoes pertinentes para a atualizao do banner
 * na tela de login e portal web 
 */
public class LoginBannerResourceData {

	/**
	 * Each product has a plain descriptor and an evo descriptor. isSkw chooses which pair the
	 * getters return.
	 */
	private static final String BANNER_DESCRIPTOR_JIVA = "descriptor-login-jivaw.xml";
	private static final String BANNER_DESCRIPTOR_MELDARIA = "descriptor-login-skw.xml";
	private static final String BANNER_DESCRIPTOR_JIVA_EVO = "descriptor-login-jivaevo.xml";
	private static final String BANNER_DESCRIPTOR_MELDARIA_EVO = "descriptor-login-skevo.xml";
	
	private boolean isSkw;
	/**
	 * Never null. Created empty in the constructor and only ever appended to.
	 */
	private List<File> bannerResources;
	/**
	 * Both descriptor elements stay null until their setters are called.
	 */
	private Element bannerDescriptorElem;
	private Element bannerEvoDescriptorElem;
	
	/**
	 * Construtor dado se o produto eh Meldaria (kw) ou Jiva (jw)
	 * @param isSkw se o produto eh meldaria
	 */
	public LoginBannerResourceData(boolean isSkw) {
		this.isSkw = isSkw; 
		this.bannerResources = new ArrayList<File>();
	}
	
	/**
	 * @return o nome do descritor do login do jiva ou meldaria
	 */
	public String getBannerDescriptorName() {
		// Read at call time, so a later setSkw changes the name returned here.
		return (this.isSkw) ? BANNER_DESCRIPTOR_MELDARIA : BANNER_DESCRIPTOR_JIVA;
	}
	
	/**
	 * @return o nome do descritor do login do meldaria evo
	 */
	public String getBannerEvoDescriptorName() {
		return (this.isSkw) ? BANNER_DESCRIPTOR_MELDARIA_EVO : BANNER_DESCRIPTOR_JIVA_EVO;
	}
	
	/**
	 * Adiciona um recurso de banner (imagem)
	 * @param bannerFile
	 */
	public void addBannerResource(File bannerFile) {
		this.bannerResources.add(bannerFile);
	}
	
	/**
	 * @return recursos de banners (imagens)
	 */
	public List<File> getBannerResources() {
		// Returns the internal list itself, not a copy, so callers that change it change this
		// object.
		return this.bannerResources;
	}


	/**
	 * @return elemento xml do descritor (jiva ou meldaria)
	 */
	public Element getBannerDescriptorElem() {
		return bannerDescriptorElem;
	}

	/**
	 * Seta o elemento xml do descritor (jiva ou meldaria)
	 * @param bannerDescriptorElem
	 */
	public void setBannerDescriptorElem(Element bannerDescriptorElem) {
		this.bannerDescriptorElem = bannerDescriptorElem;
	}
	
	/**
	 * @return elemento xml do descritor do meldaria evo
	 */
	public Element getBannerEvoDescriptorElem() {
		return bannerEvoDescriptorElem;
	}

	/**
	 * Seta o elemento xml do descritor do meldaria evo
	 * @param bannerDescriptorElem
	 */
	public void setBannerEvoDescriptorElem(Element bannerDescriptorElem) {
		this.bannerEvoDescriptorElem = bannerDescriptorElem;
	}

	/**
	 * @return se é o produto meldaria
	 */
	public boolean isSkw() {
		return isSkw;
	}

	/**
	 * Seta se o produto (banner) eh o meldaria
	 * @param isSkw
	 */
	public void setSkw(boolean isSkw) {
		// Changing the flag after the descriptor elements were set does not reload them. Only the
		// names returned by the getters follow the flag.
		this.isSkw = isSkw;
	}	
	
}
