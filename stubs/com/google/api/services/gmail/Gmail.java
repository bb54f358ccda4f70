// Stand-in for the Gmail API client: no Google server is reached. users().messages().send(...).execute()
// keeps the sent message in the stand-in's outbox (OUTBOX), newest last, and hands it back.
package com.google.api.services.gmail;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.gmail.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Gmail {

    /** Every message sent through the stand-in, oldest first. */
    public static final List<Message> OUTBOX = Collections.synchronizedList(new ArrayList<>());

    public static class Builder {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        }

        public Builder setApplicationName(String applicationName) {
            return this;
        }

        public Gmail build() {
            return new Gmail();
        }
    }

    public Users users() {
        return new Users();
    }

    public class Users {
        public Messages messages() {
            return new Messages();
        }

        public class Messages {
            public Send send(String userId, Message content) {
                return new Send(content);
            }

            public class Send {
                private final Message content;

                Send(Message content) {
                    this.content = content;
                }

                public Message execute() {
                    OUTBOX.add(content);
                    return content;
                }
            }
        }
    }
}
