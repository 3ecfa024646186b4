/*
 * Defines the JSON messages of a command and response protocol. Each request has a header holding
 * a cmd string and a typed body. Each response header also carries result and error strings. Each
 * concrete subclass fixes its cmd in its constructor and fills its body with empty defaults, so a
 * new instance is ready to fill and send. Outgoing messages are written with toJson. Incoming text
 * is parsed with the static fromJson into a chosen response class, which reads LocalDateTime
 * fields in the "yyyy-MM-dd HH:mm:ss" pattern.
 */
package com.aldetec.kmssdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class KmsAgentSchema {
  /**
   * Common view of every message, so callers can read the command and the outcome without knowing
   * the concrete body type.
   */
  public static interface IModel {
    public String getCmd();
    public String getHeaderResult();
    public String getHeaderError();
    public String toJson();
  }

  public static class Header {
    public String cmd;
    public Header() {
      this.cmd = "";
    }
  }

  public static class Body {
  }

  public  static class ResponseHeader extends Header {
    public String result;
    public String error;

    public ResponseHeader() {
      super();
      this.result = "";
      this.error = "";
    }
  }

  /**
   * Defaults for messages without a response header: the cmd is empty and both result and error
   * are null, which tells a request apart from a parsed response.
   */
  public static class BaseModel implements IModel {
    @Override
    public String getCmd() {
      return "";
    }

    @Override
    public String getHeaderResult() {
      return null;
    }

    @Override
    public String getHeaderError() {
      return null;
    }

    /**
     * Uses a fresh default Gson, so every public field, including header and body, is written by
     * reflection under its Java field name.
     */
    @Override
    public  String toJson() {
      Gson gson = new Gson();
      return gson.toJson(this);
    }
  }

  /**
   * Parses json into the given message class. Gson calls the class's no-argument constructor where
   * one exists, so fields missing from the JSON keep the defaults set there, such as an empty
   * list_of_key_info or a cmd of "get_key_info".
   */
  public static <U extends IModel> U fromJson(Class<U> type, String json) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Turns a LocalDateTime into a string in the shared pattern.
    JsonSerializer<LocalDateTime> serializer = (date, typeOfSrc, context) -> context.serialize(date.format(formatter));
    // Reads a JSON string back with the same pattern; text in any other layout makes
    // LocalDateTime.parse throw.
    JsonDeserializer<LocalDateTime> deserializer = (jsonElement, typeOfT, context) -> LocalDateTime.parse(jsonElement.getAsString(), formatter);

    Gson gson = new GsonBuilder()
    .registerTypeAdapter(LocalDateTime.class, serializer)
    .registerTypeAdapter(LocalDateTime.class, deserializer)
    .create();

    U new_data = gson.fromJson(json, type);
    return new_data;
  }

  /**
   * Generic request envelope. Gson resolves T through the subclass's declared type argument, so
   * the body is written with its concrete fields.
   */
  public static class BaseRequest<T> extends BaseModel {
    public Header header;
    public T body;

    @Override
    public String getCmd() {
      return this.header.cmd;
    }

    /**
     * The type string becomes header.cmd, which getCmd later returns.
     */
    public BaseRequest(String type, T body) {
      this.header = new Header();
      this.header.cmd = type;
      this.body = body;
    }
  }

  public static class DefRequest extends BaseRequest<Body> {
    public DefRequest(String type) {
      super(type, new Body());
    }
  }

  /**
   * Response envelope whose ResponseHeader adds result and error. These are read back through
   * getHeaderResult and getHeaderError after fromJson.
   */
  public static class BaseResponse<T> extends BaseModel {
    public ResponseHeader header;
    public T body;

    @Override
    public String getCmd() {
      return this.header.cmd;
    }

    public BaseResponse(String type, T body) {
      this.header = new ResponseHeader();
      this.header.cmd = type;
      this.body = body;
    }
    @Override
    public String getHeaderResult() {
      return this.header.result;
    }

    @Override
    public String getHeaderError() {
      return this.header.error;
    }
  }

  /**
   * Response with an empty body, for commands whose reply carries only header fields.
   */
  public static class DefResponse extends BaseResponse<Body> {
    public DefResponse(String cmd) {
      super(cmd, new Body());
    }
  }

  public static class KeyInfo {
    public int id;
    public String cryptoType;
    public String description;
    public Date createDate;
  }

  public static class StartRequest extends DefRequest {
    public StartRequest() {
      super("start");
    }
  }

  /**
   * Reply to "start"; status starts empty until a parsed value replaces it.
   */
  public static class StartResponse extends BaseResponse<StartResponse.ResponseBody> {
    public static class ResponseBody {
      public String status;
      public ResponseBody() {
        status = "";
      }
    }
    public StartResponse() {
      super("start", new ResponseBody());
    }
  }

  
  public static class GetKeyInfoRequest extends DefRequest {
    public GetKeyInfoRequest() {
      super("get_key_info");
    }
  }

  /**
   * One key record from a get_key_info reply. create_date relies on the LocalDateTime adapter in
   * fromJson to be parsed from its text form.
   */
  public static class KeyStorageSchema {
    public String data_key_id;
    public int key_size;
    public int version;
    public String crypto_type;
    public String crypto_bc_type;
    public String pad_mode;
    public String description;
    public LocalDateTime create_date;
  }

  /**
   * Reply to "get_key_info", listing zero or more key records.
   */
  public static class GetKeyInfoResponse extends BaseResponse<GetKeyInfoResponse.ResponseBody> {
    public static class ResponseBody {
      public List<KeyStorageSchema> list_of_key_info;
      public ResponseBody() {
        list_of_key_info = new LinkedList<KeyStorageSchema>();
      }
    }
    public GetKeyInfoResponse() {
      super("get_key_info", new ResponseBody());
    }
  }


  /**
   * Sends a pk string and the ids of the keys to share under the "share_key" command.
   */
  public static class ShareKeyRequest extends BaseRequest<ShareKeyRequest.RequestBody> {
    public static class RequestBody {
      public String pk;
      public List<String> list_of_key_id;
      public RequestBody() {
        pk = "";
        list_of_key_id = new LinkedList<String>();
      }
    }
    public ShareKeyRequest() {
      super("share_key", new RequestBody());
    }
  }

  public static class KeyDataSchema {
    public String data_key_id;
    public int key_size;
    public String key_hash;
    public String enc_xor_data_key;
    public String enc_xor_key;
  }

  /**
   * Reply to "share_key": an enc_key, one KeyDataSchema per shared key, and a mac string, each
   * starting empty.
   */
  public static class ShareResponse extends BaseResponse<ShareResponse.ResponseBody> {
    public static class ResponseBody {
      public String enc_key;
      public List<KeyDataSchema> list_key_data;
      public String mac;
      public ResponseBody() {
        enc_key = "";
        list_key_data = new LinkedList<KeyDataSchema>();
        mac = "";
      }
    }
    public ShareResponse() {
      super("share_key", new ResponseBody());
    }
  }


  public static class SelectKeyRequest extends BaseRequest<SelectKeyRequest.RequestBody> {
    public static class RequestBody {
      public String data_key_id;
      public RequestBody() {
        data_key_id = "";
      }
    }
    public SelectKeyRequest() {
      super("select_key", new RequestBody());
    }
  }

  public static class SelectResponse extends DefResponse {
    public SelectResponse() {
      super("select_key");
    }
  }


  /**
   * Shared shape of encrypt and decrypt requests; the cmd passed in picks the operation, and iv
   * and data start as empty strings.
   */
  public static class CryptoRequest extends BaseRequest<CryptoRequest.RequestBody> {
    public static class RequestBody {
      public String iv;
      public String data;
      public RequestBody() {
        iv = "";
        data = "";
      }
    }
    public CryptoRequest(String cmd) {
      super(cmd, new RequestBody());
    }
  }

  /**
   * Shared shape of encrypt and decrypt replies; crypto_data has no initializer, so it stays null
   * until a parsed reply sets it.
   */
  public static class CryptoResponse extends BaseResponse<CryptoResponse.ResponseBody> {
    public static class ResponseBody {
      public String crypto_data;
    }
    public CryptoResponse(String cmd) {
      super(cmd, new ResponseBody());
    }
  }

  public static class EncryptRequest extends CryptoRequest {
    public EncryptRequest() {
      super("encrypt");
    }
  }

  public static class EncryptResponse extends CryptoResponse {
    public EncryptResponse() {
      super("encrypt");
    }
  }

  public static class DecryptRequest extends CryptoRequest {
    public DecryptRequest() {
      super("decrypt");
    }
  }

  public static class DecryptResponse extends CryptoResponse {
    public DecryptResponse() {
      super("decrypt");
    }
  }

  public static class CloseRequest extends DefRequest {
    public CloseRequest() {
      super("close");
    }
  }

  public static class CloseResponse extends DefResponse {
    public CloseResponse() {
      super("close");
    }
  }
}
