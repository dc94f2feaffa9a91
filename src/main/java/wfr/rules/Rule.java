/*
 * Holds the stored attributes of one rule as private fields, each set and read through its own
 * setter and getter with no validation, conversion or copying. Instances carry no behaviour of
 * their own; code elsewhere fills them and reads them back, and Serializable lets them pass
 * through Java serialization.
 */
package wfr.rules;

import java.io.Serializable;
import java.util.Date;

import org.jdom.Element;

/**
 * Classe que simboliza um objeto de dados de regra WFR.
 * 
 */
public class Rule implements Serializable {

   /**
    * Automatic serial version UID.
    */
   private static final long serialVersionUID = -3137973156616407986L;

   /**
    * Boxed types such as codigo and destino start as null until their setter runs, while the
    * primitive flags debugMode and profileMode start as false.
    */
   private Long codigo;
   private String nome;
   /**
    * Date fields are stored by reference, so a caller that mutates the Date it passed in, or the
    * one a getter returned, changes this rule's value too.
    */
   private Date data;
   private Date hora;
   private String script;
   private String path;
   private String params;
   private String paramsOut;
   private String nomeOriginal;
   private String hash;
   private String compilada;
   private String descricao;
   private String variaveis;
   private boolean debugMode;
   /**
    * The only field given an initial value; setCompressedError(null) still overrides it, and
    * unboxing that null into a boolean throws NullPointerException.
    */
   private Boolean compressedError = false;
   private boolean profileMode;
   private String function;
   private String rInterface;
   private Integer destino;
   /**
    * The JDOM element is kept by reference, so edits made through getRoot act on the same tree
    * this rule holds.
    */
   private Element root;

   /*
    * Setters & Getters
    */

   public void setCodigo(Long codigo) {
      this.codigo = codigo;
   }

   public void setNome(String nome) {
      this.nome = nome;
   }

   public void setData(Date data) {
      this.data = data;
   }

   public void setHora(Date hora) {
      this.hora = hora;
   }

   public void setScript(String script) {
      this.script = script;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public void setParams(String params) {
      this.params = params;
   }

   public void setParamsOut(String paramsOut) {
      this.paramsOut = paramsOut;
   }

   public void setNomeOriginal(String nomeOriginal) {
      this.nomeOriginal = nomeOriginal;
   }

   public void setDescricao(String descricao) {
      this.descricao = descricao;
   }

   public void setCompilada(String compilada) {
      this.compilada = compilada;
   }

   public void setVariaveis(String variaveis) {
      this.variaveis = variaveis;
   }

   public void setHash(String hash) {
      this.hash = hash;
   }

   public void setDebugMode(boolean debugMode) {
      this.debugMode = debugMode;
   }

   public void setCompressedError(Boolean compressedError) {
      this.compressedError = compressedError;
   }

   public void setProfileMode(boolean profileMode) {
      this.profileMode = profileMode;
   }

   public void setFunction(String function) {
      this.function = function;
   }

   public void setRInterface(String rInterface) {
      this.rInterface = rInterface;
   }

   public void setDestino(Integer destino) {
      this.destino = destino;
   }

   public void setRoot(Element root) {
      this.root = root;
   }

   public Long getCodigo() {
      return codigo;
   }

   public String getNome() {
      return nome;
   }

   public Date getData() {
      return data;
   }

   public Date getHora() {
      return hora;
   }

   public String getScript() {
      return script;
   }

   public String getPath() {
      return path;
   }

   public String getParams() {
      return params;
   }

   public String getParamsOut() {
      return paramsOut;
   }

   public String getNomeOriginal() {
      return nomeOriginal;
   }

   public String getDescricao() {
      return descricao;
   }

   public String getCompilada() {
      return compilada;
   }

   public String getVariaveis() {
      return variaveis;
   }

   public String getHash() {
      return hash;
   }

   public boolean isDebugMode() {
      return debugMode;
   }

   /**
    * Returns the boxed value unchanged, which is false unless a setter replaced it, possibly with
    * null.
    */
   public Boolean getCompressedError() {
      return compressedError;
   }

   public boolean isProfileMode() {
      return profileMode;
   }

   public String getFunction() {
      return function;
   }

   public String getRInterface() {
      return rInterface;
   }

   public Integer getDestino() {
      return destino;
   }

   public Element getRoot() {
      return root;
   }
}
