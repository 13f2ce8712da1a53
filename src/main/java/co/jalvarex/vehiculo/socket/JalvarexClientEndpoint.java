/*
 * Logs each websocket lifecycle event on the client side and passes it on to a WSListener. The
 * websocket container creates this class during connectToServer. The listener is copied from the
 * manager singleton when the instance is built, so it must be set on the manager before
 * connecting. Every callback logs first and forwards only when a listener is present.
 */
package co.jalvarex.vehiculo.socket;

import android.util.Log;

import co.jalvarex.vehiculo.listener.WSListener;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

@ClientEndpoint
public class JalvarexClientEndpoint {
    private WSListener listener;

    /**
     * The manager's listener is read once, here. A listener set on the manager afterwards does not
     * reach this instance unless setListener is called on it.
     */
    public JalvarexClientEndpoint(){
        listener = JalvarexClientEndpointManager.getInstance().getListener();
    }

    @OnOpen
    public void onOpen(Session session){
        Log.i("WebSocket: ", "Connection are open, session: " + session.getId());

        if(listener != null){
            listener.onOpen();
        }
    }

    @OnClose
    public void onClose(Session session, CloseReason closeReason){
        Log.i("WebSocket: ", "Connection are closed, session: " + session.getId());
        if(listener != null){
            listener.onClose();
        }
    }

    @OnMessage
    public void onMessage(String json){
        Log.i("WebSocket: ", "Received message: " + json);
        if(listener != null){
            listener.onMessage(json);
        }
    }

    @OnError
    public void onError(Session session, Throwable throwable){
        // Only the throwable's message is logged, and it may be null. The listener still receives
        // the full throwable.
        Log.i("WebSocket: ", "Error: " + throwable.getMessage());
        if(listener != null){
            listener.onError(throwable);
        }
    }

    public WSListener getListener() {
        return listener;
    }

    public void setListener(WSListener listener) {
        this.listener = listener;
    }
}
