/*
 * Builds Operand objects from JSON descriptions, choosing the kind by the "method" key. A "static"
 * operand hands back its "value" directly. A "server_data" operand issues an HTTPS request each
 * time getValue is called and passes the chosen field of the JSON reply to the listener. The
 * context feeds the user agent for those requests, and the stored API key is appended to each
 * request URL.
 */
package de.evlalia.ostarena;

import android.content.Context;

import de.priratra.json.JSONParser;
import de.priratra.json.JSONParserException;
import de.priratra.json.JSObject;

import java.util.Locale;

public class OperandFactory {
    private Context context;
    private String api_key;

    public OperandFactory(Context context, String api_key){
        this.context = context;
        this.api_key = api_key;
    }

    /**
     * Returns null when "method" is missing or is neither server_data nor static; the match
     * ignores case, lowercasing with the default locale.
     */
    public Operand getOperand(JSObject json_operand){
        Operand ret = null;

        String method = (String) json_operand.get("method");

        if(method != null) {

            if(method.toLowerCase(Locale.getDefault()).equals("server_data")) {
                    ret = new Operand() {
                        @Override
                        public void getValue(final ValueListener listener) {
                                HTTPSClient client = new HTTPSClient(new HTTPSClient.HTTPSRequestListener() {
                                    @Override
                                    public void onRequestFinished(String data) {
                                        JSONParser jsonParser = new JSONParser();
                                        try {
                                            JSObject ret_data = jsonParser.parse(data);
                                            // A missing field and a field whose value is null are
                                            // both reported as "wrong server response"; parse
                                            // failures also go to onException.
                                            if(ret_data.get((String) json_operand.get("field")) != null){
                                                listener.onValue(ret_data.get((String) json_operand.get("field")));
                                            }else{
                                                listener.onException(new Exception("wrong server response"));
                                            }
                                        } catch (JSONParserException e) {
                                            listener.onException(e);
                                        }

                                    }

                                    @Override
                                    public void handleException(Exception e) {
                                        listener.onException(e);
                                    }
                                }, new UserAgentProvider(context));

                                String url = "https://api.appbuilder.example:8080/api";
                                if(!url.endsWith("/")){
                                    url+="/";
                                }
                                url+="conditions/";
                                String module_type =(String) json_operand.get("module_type");
                                String entry = null;
                            if(json_operand.get("entry") != null){
                                entry = (String) json_operand.get("entry");
                            }
                                String id =  (String) json_operand.get("ref_content");
                                String field =  (String) json_operand.get("field");

                                // The path is
                                // conditions/<module_type>/<ref_content>[/<entry>]/<field>. For
                                // example, module_type "quiz", ref_content "7", no entry and field
                                // "score" give .../conditions/quiz/7/score?api_key= followed by
                                // the key. Values are inserted as they are.
                                if(entry == null) {
                                    url += module_type + "/" + id + "/" + field + "?api_key="+api_key;
                                }else{
                                    url += module_type + "/" + id + "/" +entry + "/" + field + "?api_key="+api_key;
                                }
                                client.execute(url);

                        }
                    };
            }else if(method.toLowerCase(Locale.getDefault()).equals("static")){
                ret = new Operand() {
                    @Override
                    public void getValue(final ValueListener listener) {
                        // Delivered synchronously on the caller's thread; the value is passed as
                        // is, even when it is null.
                        listener.onValue(json_operand.get("value"));
                    }
                };
            }
        }

        return ret;
    }
}
