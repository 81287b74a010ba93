/*
 * Sends the user's location and device messaging token to the server when an
 * atualizar_localizacao_usuario event is broadcast. When built, the singleton registers itself
 * with the CifraEventBroadcaster and asks Firebase Messaging for a token, storing it in userInfo
 * if the request succeeds. update takes the event's first target as a SongDetails and passes it to
 * sendLocation. sendLocation builds a UsuarioInformacao with the signed-in user's code, the
 * location and the stored token, wraps it with the user token, and queues the request through
 * ControlaVolley.
 */
package app.core;

import com.gardetix.ApplicationCymeTra;
import com.gardetix.modelo.ActionEvent;
import com.gardetix.modelo.CifraEventBroadcaster;
import com.gardetix.modelo.SongDetails;
import com.gardetix.modelo.token.Auth;
import com.gardetix.modelo.token.TokenUsuarioInformacao;
import com.gardetix.modelo.volley.Cidade;
import com.gardetix.modelo.volley.Estado;
import com.gardetix.modelo.volley.Pais;
import com.gardetix.modelo.volley.UsuarioInformacao;
import com.gardetix.volley.ControlaVolley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import enums.EventType;

public class UserLocationSync implements Observer {

    private static final Logger logger = Logger.getLogger(UserLocationSync.class);
    private static UserLocationSync instance;
    private static final Double LIMIT = 100.0;

    private boolean pending;
    private boolean flag;
    private UsuarioInformacao userInfo;

    public UserLocationSync(){
        try{
            CifraEventBroadcaster.getInstance().addObserver(this);
            pending = false;
            flag = false;
            this.userInfo = new UsuarioInformacao();
            // The token arrives asynchronously, so location requests sent before it arrives copy
            // whatever token field userInfo holds at that moment.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    try{
                        if (!task.isSuccessful()) {
                            return;
                        }
                        String token = task.getResult();
                        userInfo.setTokenFirebaseMessaging(token);
                    }catch (Exception e){
                        logger.error(e.getMessage(),e);
                    }
                }
            });
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    private void sendLocation(SongDetails s){
        try {

            // The country, state and city chain is filled from SongDetails: the country name and
            // code from artist and key, the state name and code from tuning and capo, and the city
            // name from lyrics.
            Pais p = new Pais();
            p.setNome(s.getArtist());
            p.setSigla(s.getKey());

            Estado estado = new Estado();
            estado.setPais(p);
            estado.setNome(s.getTuning());
            estado.setSigla(s.getCapo());

            Cidade cidade = new Cidade();
            cidade.setEstado(estado);
            cidade.setNome(s.getLyrics());

            UsuarioInformacao u = new UsuarioInformacao();

            u.setUsuario(Auth.getInstance().getUsuarioCodigo());

            u.setCidade(cidade);

            // Latitude comes from the rating field and longitude from the duration field.
            u.setLatitude(s.getRating());

            u.setLongitude(s.getDuration());

            // The token is read from the singleton's userInfo rather than from this object's own
            // field.
            if(UserLocationSync.getInstance().getUserInfo()!=null) {

                u.setTokenFirebaseMessaging(UserLocationSync.getInstance().getUserInfo().getTokenFirebaseMessaging());

            }

            TokenUsuarioInformacao tokenUsuarioInformacao = new TokenUsuarioInformacao();
            tokenUsuarioInformacao.setTokenUsuario(Auth.getInstance().getTokenUsuario());
            tokenUsuarioInformacao.setUsuarioInformacao(u);

            // The request is queued with the application context, so it does not depend on any
            // activity.
            ControlaVolley.getInstance().enqueueUsuarioInformacaoRequest(tokenUsuarioInformacao, ApplicationCymeTra.getAppContext());

        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }
    }

    public static UserLocationSync getInstance(){
        if (instance == null) {
            instance = new UserLocationSync();
        }
        return instance;
    }

    public UsuarioInformacao getUserInfo(){
        return this.userInfo;
    }

    @Override
    public void update(Observable o, Object arg) {
        try{

            ActionEvent event = (ActionEvent)arg;

            if(o instanceof CifraEventBroadcaster){

                List targets = event.getTargets();

                if(event.getType() == EventType.atualizar_localizacao_usuario){
                    // Only the first target is used; an empty list, or a target that is not a
                    // SongDetails, throws and is logged by the catch below.
                    sendLocation((SongDetails)targets.get(0));
                }
            }
        }catch(Exception e){
            logger.error(e.getMessage(),e);
        }
    }
}
